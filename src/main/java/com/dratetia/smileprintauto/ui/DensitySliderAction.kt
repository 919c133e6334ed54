/*
 * Slider callback that copies the slider position into the density state, but only while auto
 * density is off.
 */
package com.dratetia.smileprintauto.ui

import androidx.compose.runtime.MutableState

internal class DensitySliderAction(
    private val autoDensityAdjustment: MutableState<Boolean>,
    private val bixolonDensity: MutableState<Int>
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        if (!autoDensityAdjustment.value) {
            // toInt() cuts off the fraction, so 7.9 becomes 7.
            bixolonDensity.value = value.toInt()
        }
    }
}
