/*
 * Replaces the printer fields in the screen state in one update, so the state shows an initialized
 * but disconnected printer in error.
 */
package com.dratetia.smileprintauto.ui.screens.viewmodel

import kotlinx.coroutines.flow.update

internal fun CameraViewModel.setPrinterErrorState() {
    _screenState.update {
        it.copy(
            isPrinterInitialized = true,
            printerConnected = false,
            printerType = "None",
            printerStatus = "error",
        )
    }
}
