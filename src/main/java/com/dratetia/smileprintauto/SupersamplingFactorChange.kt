/*
 * Callback that stores any Float it receives, unchanged and with no clamping, into the shared
 * supersampling factor state.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class SupersamplingFactorChange(private val supersamplingFactor: MutableState<Float>) :
    Function1<Float, Unit> {
    override fun invoke(value: Float) {
        supersamplingFactor.value = value
    }
}
