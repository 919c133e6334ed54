/*
 * Turns each Float passed to the callback into a write of the shared gamma state, stored as is
 * with no clamping.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class GammaCorrectionChange(
    private val gammaCorrection: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
                                                                            gammaCorrection.value = value
                                                                        }
}
