/*
 * Wraps a Boolean state as a (Boolean) -> Unit callback, passing each new value with the state to
 * setEnableAtkinsonDithering.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class AtkinsonDitheringToggleCallback(private val enableAtkinsonDithering: MutableState<Boolean>) :
    Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        setEnableAtkinsonDithering(enableAtkinsonDithering, checked)
    }
}
