/*
 * Checked-flag callback that copies the received Boolean into the max-width Compose state.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class Bmp24MaxWidthToggle(
    private val bmp24UseMaxWidth: MutableState<Boolean>
) : ((Boolean) -> Unit) {
    override fun invoke(checked: Boolean) {
        bmp24UseMaxWidth.value = checked
    }
}
