/*
 * Float callback that writes each received value straight into the brightness-offset Compose
 * state.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class Bmp24BrightnessChange(
    private val bmp24BrightnessOffset: MutableState<Float>
) : ((Float) -> Unit) {
    override fun invoke(value: Float) {
        bmp24BrightnessOffset.value = value
    }
}
