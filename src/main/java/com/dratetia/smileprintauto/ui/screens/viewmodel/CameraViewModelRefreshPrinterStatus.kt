/*
 * Runs a printer status update at once, on the caller's thread.
 */
package com.dratetia.smileprintauto.ui.screens.viewmodel

internal fun CameraViewModel.refreshPrinterStatus() {
    updatePrinterStatus()
}
