/*
 * Shows a fullscreen camera preview with a dimmed countdown number on top, and when the countdown
 * reaches zero it hands the current ImageCapture to the caller. The preview view binds the camera
 * once, when it is created. Its callback replaces the remembered capture, and the completion
 * effect reads that capture after an optional half-second wait.
 */
package com.dratetia.smileprintauto.ui.screens.components

import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.dratetia.smileprintauto.ui.screens.camera.bindCameraUseCases
import kotlinx.coroutines.delay

@Composable
fun CameraPreviewWithCountdown(
    cameraProvider: ProcessCameraProvider?,
    imageCapture: ImageCapture?,
    isFrontCamera: Boolean,
    countdownValue: Int,
    onCountdownComplete: (ImageCapture?) -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Set from the parameter only on the first composition. After that only the binding callback
    // changes it, so a new imageCapture argument is not picked up.
    var currentImageCapture by remember { mutableStateOf(imageCapture) }
    var isCameraReady by remember { mutableStateOf(false) }
    
    // Track camera readiness when the current image capture changes
    LaunchedEffect(currentImageCapture) {
        isCameraReady = currentImageCapture != null
        if (isCameraReady) {
            Log.d("CameraScreen", "Camera ready for countdown capture")
        }
    }
    
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Camera preview - always fullscreen
        AndroidView(
            factory = { context ->
                PreviewView(context).apply {
                    this.scaleType = PreviewView.ScaleType.FILL_CENTER
                    // The factory runs once, when the view is created, so binding happens only
                    // then. A null provider leaves the preview unbound, and later changes to
                    // cameraProvider or isFrontCamera do not rebind it.
                    cameraProvider?.let { provider ->
                        try {
                            bindCameraUseCases(provider, lifecycleOwner, this, isFrontCamera) { capture ->
                                currentImageCapture = capture
                                Log.d("CameraScreen", "ImageCapture updated in countdown")
                            }
                        } catch (e: Exception) {
                            // On failure the capture keeps its initial value, and
                            // onCountdownComplete will receive that value.
                            Log.e("CameraScreen", "Failed to bind camera during countdown", e)
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        
        // Countdown overlay
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.3f)),
            contentAlignment = Alignment.Center
        ) {
            // For a countdown of 3, 2, 1, 0 this shows "3", "2", "1" and then nothing, so zero is
            // never drawn.
            Text(
                text = if (countdownValue > 0) countdownValue.toString() else "",
                color = Color.White,
                fontSize = 120.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
    
    // Handle countdown completion
    LaunchedEffect(countdownValue) {
        // The effect restarts on every new countdownValue, so completion fires once each time the
        // value changes to zero.
        if (countdownValue == 0) {
            // Wait a bit if the camera is not ready yet
            if (currentImageCapture == null) {
                // After the wait the capture is read again through the state delegate, so a
                // capture delivered within 500 ms is picked up. Otherwise null is passed on.
                delay(500) // Give camera time to initialize
                Log.d("CameraScreen", "Waiting for camera initialization...")
            }
            Log.d("CameraScreen", "Countdown complete, imageCapture ready: ${currentImageCapture != null}")
            onCountdownComplete(currentImageCapture)
        }
    }
}
