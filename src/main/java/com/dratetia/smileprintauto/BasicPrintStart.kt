/*
 * A no-argument callback for the start of a print that sets isPrinting to true and writes an
 * in-progress message to connectionStatus.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

class BasicPrintStart(
    private val isPrinting: MutableState<Boolean>,
    private val connectionStatus: MutableState<String>
) : () -> Unit {
    override operator fun invoke() {
        isPrinting.value = true
        connectionStatus.value = "기본 WoosimLib 인쇄 중..."
    }
}
