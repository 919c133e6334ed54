/*
 * Behaves exactly like PrintDone: it clears isPrinting and writes the same completion text to
 * connectionStatus.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

class PrintDoneRepeat(
    private val isPrinting: MutableState<Boolean>,
    private val connectionStatus: MutableState<String>
) : () -> Unit {
    override operator fun invoke() {
        isPrinting.value = false
        connectionStatus.value = "인쇄 완료"
    }
}
