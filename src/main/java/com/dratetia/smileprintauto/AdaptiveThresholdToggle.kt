/*
 * Callback object that copies the checked flag it receives straight into the shared
 * adaptive-threshold state.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class AdaptiveThresholdToggle(private val enableAdaptiveThreshold: MutableState<Boolean>) :
    Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        enableAdaptiveThreshold.value = checked
    }
}
