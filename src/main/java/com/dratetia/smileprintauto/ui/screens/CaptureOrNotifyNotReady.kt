/*
 * Serves as the capture button callback. It starts the countdown only when both the image capture
 * use case and the camera provider are present. Otherwise it logs which of the two is missing and
 * shows a short toast asking the user to try again.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.MutableState

// 촬영 콜백: 카메라 ready 확인 후 카운트다운 시작 또는 "준비 중" 토스트
internal class CaptureOrNotifyNotReady(
    private val context: Context,
    private val imageCaptureState: MutableState<ImageCapture?>,
    private val cameraProviderState: MutableState<ProcessCameraProvider?>,
    private val isCountingDownState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Check if camera is initialized before starting countdown
        if (readImageCapture(imageCaptureState) != null && readCameraProvider(cameraProviderState) != null) {
            setIsCountingDown(isCountingDownState, true)
        } else {
            // The log prints one true/false flag per state, for example "imageCapture: false,
            // cameraProvider: true" when only the capture use case is unset.
            Log.e(
                "CameraScreen",
                "Camera not ready - imageCapture: ${readImageCapture(imageCaptureState) != null}, cameraProvider: ${readCameraProvider(cameraProviderState) != null}"
            )
            Toast.makeText(
                context,
                "카메라 준비 중입니다. 잠시 후 다시 시도해주세요.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
