/*
 * Wraps the context and three activity-result launchers (one permission request, two returning an
 * image Uri) into a no-argument callback. Each call passes all four unchanged to
 * checkPermissionAndSelectImage.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

internal class CheckPermissionAndSelectImageAction(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val legacyGalleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
                                                    checkPermissionAndSelectImage(context, permissionLauncher, photoPickerLauncher, legacyGalleryLauncher)
                                                }
}
