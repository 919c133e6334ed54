/*
 * Turns the checked flag passed to this callback into a write of the shared edge-enhancement
 * state.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class EdgeEnhancementToggle(
    private val enableEdgeEnhancement: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
                                                enableEdgeEnhancement.value = checked
                                            }
}
