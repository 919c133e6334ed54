/*
 * Callback that copies the checked flag it receives into the shared supersampling-enabled state,
 * with no other effect.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class SupersamplingToggle(private val enableSupersampling: MutableState<Boolean>) :
    Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        enableSupersampling.value = checked
    }
}
