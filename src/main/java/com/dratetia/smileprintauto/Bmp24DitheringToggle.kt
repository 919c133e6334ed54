/*
 * Checked-flag callback that copies the received Boolean into the dithering-enable Compose state
 * unchanged.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class Bmp24DitheringToggle(
    private val bmp24EnableDithering: MutableState<Boolean>
) : ((Boolean) -> Unit) {
    override fun invoke(checked: Boolean) {
        bmp24EnableDithering.value = checked
    }
}
