/*
 * Marks the printer as initialized in the screen state and leaves the other fields unchanged.
 */
package com.dratetia.smileprintauto.ui.screens.viewmodel

import kotlinx.coroutines.flow.update

internal fun CameraViewModel.resetScreenStateFlags() {
    _screenState.update {
        it.copy(
            isPrinterInitialized = true,
        )
    }
}
