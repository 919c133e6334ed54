package com.dratetia.smileprintauto

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class LogoPickerLaunch(val logoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>) : () -> Unit {
    override fun invoke() {
        // Limits the picker to image types; the launcher's callback receives a nullable Uri.
        logoPickerLauncher.launch("image/*")
    }
}
