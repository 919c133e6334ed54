/*
 * Opens the system photo picker limited to images when invoked; the picked Uri, or null if nothing
 * is chosen, goes to the launcher's registered result callback.
 */
package com.dratetia.smileprintauto

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

class AiTestLauncherAction(
    private val aiTestLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
) : () -> Unit {
    override fun invoke() {
        aiTestLauncher.launch(
            PickVisualMediaRequest(
                mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly
            )
        )
    }
}
