/*
 * Click handler that marks WOOSIM as the selected printer type. SavePrinterTypeAction does the
 * saving.
 */
package com.dratetia.smileprintauto.ui

import androidx.compose.runtime.MutableState

internal class WoosimSelectAction(
    private val selectedPrinterType: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedPrinterType.value = "WOOSIM"
    }
}
