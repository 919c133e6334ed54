/*
 * Builds a callback that writes each AI progress status string to the debug log.
 */
package com.dratetia.smileprintauto.ui.screens.viewmodel

import android.util.Log

internal fun CameraViewModel.cameraViewModelAiProgressLogger(): (String) -> Unit {
    return { status ->
        Log.d(TAG, "AI Progress: ${status}")
    }
}
