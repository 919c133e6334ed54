/*
 * Click handler that marks BIXOLON as the selected printer type in UI state. SavePrinterTypeAction
 * does the saving.
 */
package com.dratetia.smileprintauto.ui

import androidx.compose.runtime.MutableState

internal class BixolonSelectAction(
    private val selectedPrinterType: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedPrinterType.value = "BIXOLON"
    }
}
