/*
 * Float callback that drops the fraction before storing, so 2.6f stores density 2.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class Bmp24PrintDensityChange(
    private val bmp24PrintDensity: MutableState<Int>
) : ((Float) -> Unit) {
    override fun invoke(value: Float) {
        bmp24PrintDensity.value = value.toInt()
    }
}
