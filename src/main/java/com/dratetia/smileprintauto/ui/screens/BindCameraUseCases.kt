/*
 * Rebinds the camera use cases after a lens change, reading the provider, preview view,
 * front-camera flag and capture state from the Compose states it holds. Binding is skipped until
 * both the provider and the preview view are available, and any exception thrown while binding is
 * logged rather than passed to the caller.
 */
package com.dratetia.smileprintauto.ui.screens

import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.dratetia.smileprintauto.ui.screens.camera.bindCameraUseCases

// 카메라 재바인딩 - 전면/후면 카메라 전환
internal class BindCameraUseCases(
    private val lifecycleOwner: LifecycleOwner,
    private val cameraProviderState: MutableState<ProcessCameraProvider?>,
    private val previewViewState: MutableState<PreviewView?>,
    private val isFrontCameraState: MutableState<Boolean>,
    private val imageCaptureState: MutableState<ImageCapture?>
) {
    suspend operator fun invoke() {
        // Returns early without binding while either of these two states still holds null.
        readCameraProvider(cameraProviderState) ?: return
        readPreviewView(previewViewState) ?: return

        try {
            bindCameraUseCases(
                readCameraProvider(cameraProviderState)!!,
                lifecycleOwner,
                readPreviewView(previewViewState)!!,
                readIsFrontCamera(isFrontCameraState),
                CountdownCaptureUpdater(imageCaptureState)
            )
        } catch (e: Exception) {
            Log.e("CameraScreen", "Failed to switch camera", e)
        }
    }
}
