/*
 * Turns each Float passed to the callback into a write of the shared edge-strength state, with no
 * clamping.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class EdgeStrengthChange(
    private val edgeStrength: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
                                                                            edgeStrength.value = value
                                                                        }
}
