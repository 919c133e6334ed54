/*
 * Wraps the package-level handlePrint function as a no-argument callback, so a button can start
 * printing without holding its five dependencies: view model, print manager, AI processing
 * manager, coroutine scope and context.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import com.dratetia.smileprintauto.ui.screens.manager.AIProcessingManager
import com.dratetia.smileprintauto.ui.screens.manager.PrintManager
import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel
import kotlinx.coroutines.CoroutineScope

private class HandlePrintAction(
    private val viewModel: CameraViewModel,
    private val printManager: PrintManager,
    private val aiProcessingManager: AIProcessingManager,
    private val coroutineScope: CoroutineScope,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Arguments go in the same order the constructor stores them; each press makes one call.
        com.dratetia.smileprintauto.ui.screens.handlePrint(
            viewModel,
            printManager,
            aiProcessingManager,
            coroutineScope,
            context
        )
    }
}
