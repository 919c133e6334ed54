/*
 * Opens the system camera through a launcher whose input type is Void?, so null is the only
 * argument it can take.
 */
package com.dratetia.smileprintauto.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher

private class LaunchSystemCameraAction(
    private val systemCameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>
) : () -> Unit {
    override fun invoke() {
        systemCameraLauncher.launch(null)
    }
}
