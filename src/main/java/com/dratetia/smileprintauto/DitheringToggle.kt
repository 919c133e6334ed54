package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class DitheringToggle(
    private val dithering: MutableState<Boolean>
) : ((Boolean) -> Unit) {
    /**
     * Switch callback; stores the checked state as given and touches nothing else.
     */
    override fun invoke(checked: Boolean) {
        dithering.value = checked
    }
}
