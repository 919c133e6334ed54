/*
 * Has the same effect as PrintStart: it sets isPrinting to true and writes the same in-progress
 * text to connectionStatus.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

class PrintStartRepeat(
    private val isPrinting: MutableState<Boolean>,
    private val connectionStatus: MutableState<String>
) : () -> Unit {
    override operator fun invoke() {
        isPrinting.value = true
        connectionStatus.value = "인쇄 중..."
    }
}
