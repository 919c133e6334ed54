/*
 * A callback for the start of a print that sets isPrinting to true and sets an in-progress status
 * text.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

class PrintStart(
    private val isPrinting: MutableState<Boolean>,
    private val connectionStatus: MutableState<String>
) : () -> Unit {
    override operator fun invoke() {
        isPrinting.value = true
        connectionStatus.value = "인쇄 중..."
    }
}
