/*
 * Checked-flag callback that copies the received Boolean into the high-quality Compose state
 * unchanged.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class Bmp24HighQualityToggle(
    private val useBmp24HighQuality: MutableState<Boolean>
) : ((Boolean) -> Unit) {
    override fun invoke(checked: Boolean) {
        useBmp24HighQuality.value = checked
    }
}
