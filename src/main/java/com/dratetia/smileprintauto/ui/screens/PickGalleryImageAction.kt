package com.dratetia.smileprintauto.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class PickGalleryImageAction(
    private val galleryPickerLauncher: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        // Any image MIME type is accepted, and the returned Uri may be null.
        galleryPickerLauncher.launch("image/*")
    }
}
