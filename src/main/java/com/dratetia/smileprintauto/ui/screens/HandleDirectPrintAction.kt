/*
 * Wraps the package-level handleDirectPrint function as a no-argument callback, holding the view
 * model, scope and context it needs.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel
import kotlinx.coroutines.CoroutineScope

private class HandleDirectPrintAction(
    private val viewModel: CameraViewModel,
    private val coroutineScope: CoroutineScope,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Each press makes a fresh call with the same captured values.
        com.dratetia.smileprintauto.ui.screens.handleDirectPrint(
            viewModel,
            coroutineScope,
            context
        )
    }
}
