/*
 * Waits six seconds, logs the printer connection, then refreshes printer status on the main
 * dispatcher.
 */
package com.dratetia.smileprintauto.ui.screens.viewmodel

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun CameraViewModel.checkPrinterAfterSixSeconds() {
    delay(6000)
    // A missing manager is logged as disconnected.
    val isConnected = unifiedPrinterManager?.isConnected() ?: false
    Log.d(TAG, "🔍 6초 후 상태 체크 - 연결: $isConnected")
    
    withContext(Dispatchers.Main) {
        updatePrinterStatus()
    }
}
