/*
 * Float callback storing the value truncated to Int, so 127.8f stores threshold 127.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class Bmp24ThresholdChange(
    private val bmp24Threshold: MutableState<Int>
) : ((Float) -> Unit) {
    override fun invoke(value: Float) {
        bmp24Threshold.value = value.toInt()
    }
}
