/*
 * Opens the AI preview dialog with the current progressive image, if there is one.
 */
package com.dratetia.smileprintauto.ui.screens

import androidx.compose.runtime.State
import com.dratetia.smileprintauto.ui.screens.state.CameraScreenState
import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel

private class ShowAiPreviewAction(
    private val screenState: State<CameraScreenState>,
    private val viewModel: CameraViewModel
) : () -> Unit {
    override fun invoke() {
        // With no progressive bitmap yet, the press does nothing instead of opening an empty
        // dialog.
        screenState.value.progressiveImageBitmap?.let {
            viewModel.showAIPreviewDialog(it)
        }
    }
}
