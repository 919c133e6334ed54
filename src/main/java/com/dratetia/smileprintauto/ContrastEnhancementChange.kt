/*
 * Turns each Float passed to the callback into a write of the shared contrast state, stored as is
 * with no clamping.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class ContrastEnhancementChange(
    private val contrastEnhancement: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
                                                                            contrastEnhancement.value = value
                                                                        }
}
