/*
 * A callback that ends a print by setting isPrinting to false and showing a completion status.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

class PrintDone(
    private val isPrinting: MutableState<Boolean>,
    private val connectionStatus: MutableState<String>
) : () -> Unit {
    override operator fun invoke() {
        isPrinting.value = false
        connectionStatus.value = "인쇄 완료"
    }
}
