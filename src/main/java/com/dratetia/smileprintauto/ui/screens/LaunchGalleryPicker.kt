/*
 * Callback that opens the content picker filtered to any image MIME type, handing the picked Uri
 * to the launcher.
 */
package com.dratetia.smileprintauto.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

// 갤러리 콜백: 갤러리 선택자 실행
internal class LaunchGalleryPicker(
    private val galleryPickerLauncher: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        galleryPickerLauncher.launch("image/*")
    }
}
