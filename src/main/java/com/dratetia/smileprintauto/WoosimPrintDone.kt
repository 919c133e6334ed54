/*
 * A no-argument callback that ends a WoosimLib print by clearing isPrinting and writing a
 * completion message to connectionStatus.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

class WoosimPrintDone(
    private val isPrinting: MutableState<Boolean>,
    private val connectionStatus: MutableState<String>
) : () -> Unit {
    override operator fun invoke() {
        isPrinting.value = false
        connectionStatus.value = "WoosimLib 인쇄 완료"
    }
}
