/*
 * Float callback storing a truncated Int width, so 383.9f becomes 383 in state.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class Bmp24CustomWidthChange(
    private val bmp24CustomWidth: MutableState<Int>
) : ((Float) -> Unit) {
    override fun invoke(value: Float) {
        bmp24CustomWidth.value = value.toInt()
    }
}
