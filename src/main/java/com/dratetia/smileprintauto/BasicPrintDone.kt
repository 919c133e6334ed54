/*
 * A no-argument callback that marks printing as finished by clearing isPrinting and writing a
 * completion message to connectionStatus.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

class BasicPrintDone(
    private val isPrinting: MutableState<Boolean>,
    private val connectionStatus: MutableState<String>
) : () -> Unit {
    override operator fun invoke() {
        isPrinting.value = false
        connectionStatus.value = "기본 WoosimLib 인쇄 완료"
    }
}
