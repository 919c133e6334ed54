/*
 * Receives each new ImageCapture use case from the countdown view and stores it in shared state,
 * so a later capture uses the current instance.
 */
package com.dratetia.smileprintauto.ui.screens

import android.util.Log

import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableState

class CountdownCaptureUpdater(
    private val currentImageCaptureState: MutableState<ImageCapture?>
) : (ImageCapture) -> Unit {
    override fun invoke(capture: ImageCapture) {
        currentImageCaptureState.value = capture
        Log.d("CameraScreen", "ImageCapture updated in countdown")
    }
}
