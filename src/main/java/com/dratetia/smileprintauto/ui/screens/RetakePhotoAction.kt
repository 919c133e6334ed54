/*
 * Callback that forwards a retake request to the view model's onRetakePhoto.
 */
package com.dratetia.smileprintauto.ui.screens

import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel

private class RetakePhotoAction(private val viewModel: CameraViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onRetakePhoto()
    }
}
