/*
 * Starts the capture countdown only when the camera is bound; otherwise it shows a short not-ready
 * toast.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel

// 촬영 시작 처리
internal class CaptureStarter(
    private val viewModel: CameraViewModel,
    private val context: Context,
    private val imageCapture: MutableState<ImageCapture?>,
    private val cameraProvider: MutableState<ProcessCameraProvider?>,
): () -> Unit {
    override fun invoke() {
        // imageCapture is filled through ImageCaptureReceiver and cameraProvider by
        // CameraProviderBinder, so a tap during startup only shows the toast.
        if (imageCapture.value != null && cameraProvider.value != null) {
            viewModel.startCountdown()
        } else {
            Toast.makeText(context, "카메라 준비 중입니다", Toast.LENGTH_SHORT).show()
        }
    }
}
