/*
 * Preset action that switches all six of its processing flags on in one call.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class StandardPresetApply(
    private val enableSupersampling: MutableState<Boolean>,
    private val enableLanczosDownsampling: MutableState<Boolean>,
    private val enableAdaptiveThreshold: MutableState<Boolean>,
    private val enableAtkinsonDithering: MutableState<Boolean>,
    private val enableEdgeEnhancement: MutableState<Boolean>,
    private val enableThermalOptimization: MutableState<Boolean>
) : (() -> Unit) {
    /**
     * No numeric setting is touched, so factors and strengths keep their current values, and
     * Atkinson dithering ends up on.
     */
    override fun invoke() {
        enableSupersampling.value = true
        enableLanczosDownsampling.value = true
        enableAdaptiveThreshold.value = true
        enableAtkinsonDithering.value = true
        enableEdgeEnhancement.value = true
        enableThermalOptimization.value = true
    }
}
