/*
 * Receives the ImageCapture once it is ready and hands it to both the composable state and the
 * view model.
 */
package com.dratetia.smileprintauto.ui.screens

import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel

private class ImageCaptureReadyAction(
    private val viewModel: CameraViewModel,
    private val imageCapture: MutableState<ImageCapture?>
) : (ImageCapture) -> Unit {
    override fun invoke(capture: ImageCapture) {
        // Both copies are kept: the MutableState drives recomposition, and the view model holds
        // its own reference.
        imageCapture.value = capture
        viewModel.setImageCapture(capture)
    }
}
