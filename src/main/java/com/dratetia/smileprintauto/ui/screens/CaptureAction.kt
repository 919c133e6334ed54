/*
 * Turns an ImageCapture into a photo-taking call: the captured bitmap goes to the view model,
 * while a failure shows a toast and stops the countdown.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.State
import com.dratetia.smileprintauto.ui.screens.camera.captureImage
import com.dratetia.smileprintauto.ui.screens.state.CameraScreenState
import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel

private class CaptureAction(
    private val context: Context,
    private val screenState: State<CameraScreenState>,
    private val viewModel: CameraViewModel
) : (ImageCapture) -> Unit {
    override fun invoke(capture: ImageCapture) {
        // isFrontCamera is read from the state on each invoke, not at construction, so every shot
        // uses the current lens; new success and failure handlers are built per capture.
        captureImage(
            capture,
            context,
            screenState.value.isFrontCamera,
            ImageCapturedAction(viewModel),
            CaptureFailedAction(context, viewModel)
        )
    }
}
