/*
 * Creates a printer connection listener that logs each connection change and launches a printer
 * status refresh in the view model's scope.
 */
package com.dratetia.smileprintauto.ui.screens.viewmodel

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.dratetia.smileprintauto.printer.UnifiedPrinterManager
import kotlinx.coroutines.launch

internal fun CameraViewModel.cameraViewModelPrinterConnectionListener(): UnifiedPrinterManager.ConnectionListener {
    return object : UnifiedPrinterManager.ConnectionListener {
        override fun onConnectionChanged(connected: Boolean) {
            Log.d(TAG, "프린터 연결 상태 변경: $connected")
            // The connected flag is only logged, because updatePrinterStatus takes no argument.
            viewModelScope.launch {
                updatePrinterStatus()
            }
        }
    }
}
