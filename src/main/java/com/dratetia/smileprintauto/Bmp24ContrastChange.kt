/*
 * Float callback that writes each received value unchanged into the contrast-level Compose state.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class Bmp24ContrastChange(
    private val bmp24ContrastLevel: MutableState<Float>
) : ((Float) -> Unit) {
    override fun invoke(value: Float) {
        bmp24ContrastLevel.value = value
    }
}
