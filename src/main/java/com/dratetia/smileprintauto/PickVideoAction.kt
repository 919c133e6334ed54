package com.dratetia.smileprintauto

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Opens the system content picker, restricted by MIME type to videos.
 */
internal class PickVideoAction(private val videoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>) : Function0<Unit> {
    override fun invoke() {
        videoPickerLauncher.launch("video/*");
    }
}
