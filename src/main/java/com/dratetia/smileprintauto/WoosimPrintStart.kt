/*
 * A callback for the start of a WoosimLib print that sets isPrinting to true and writes an
 * in-progress message to connectionStatus.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

class WoosimPrintStart(
    private val isPrinting: MutableState<Boolean>,
    private val connectionStatus: MutableState<String>
) : () -> Unit {
    override operator fun invoke() {
        isPrinting.value = true
        connectionStatus.value = "WoosimLib 인쇄 중..."
    }
}
