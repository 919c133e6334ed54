/*
 * Checked-flag callback that copies the received Boolean into the enhance-quality Compose state
 * unchanged.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class Bmp24EnhanceQualityToggle(
    private val bmp24EnhanceQuality: MutableState<Boolean>
) : ((Boolean) -> Unit) {
    override fun invoke(checked: Boolean) {
        bmp24EnhanceQuality.value = checked
    }
}
