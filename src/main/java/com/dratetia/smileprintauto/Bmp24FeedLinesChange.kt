/*
 * Float callback that truncates toward zero before storing, so 3.7f stores 3 feed lines.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class Bmp24FeedLinesChange(
    private val bmp24FeedLines: MutableState<Int>
) : ((Float) -> Unit) {
    override fun invoke(value: Float) {
        bmp24FeedLines.value = value.toInt()
    }
}
