/*
 * Success handler that forwards each captured bitmap to the view model's onImageCaptured.
 */
package com.dratetia.smileprintauto.ui.screens

import android.graphics.Bitmap
import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel

internal class ImageCapturedAction(private val viewModel: CameraViewModel) : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        viewModel.onImageCaptured(bitmap)
    }
}
