/*
 * Callback that starts the system camera through a launcher that takes no input and yields an
 * optional Bitmap.
 */
package com.dratetia.smileprintauto.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher

// 시스템 카메라 콜백: 시스템 카메라 실행
internal class LaunchSystemCamera(
    private val systemCameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>
) : () -> Unit {
    override fun invoke() {
        systemCameraLauncher.launch(null)
    }
}
