/*
 * Preset action that overwrites ten processing settings in one call, setting both on/off flags and
 * numeric tuning values.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class EnhancedPresetApply(
    private val enableSupersampling: MutableState<Boolean>,
    private val supersamplingFactor: MutableState<Float>,
    private val enableLanczosDownsampling: MutableState<Boolean>,
    private val enableAdaptiveThreshold: MutableState<Boolean>,
    private val enableAtkinsonDithering: MutableState<Boolean>,
    private val enableEdgeEnhancement: MutableState<Boolean>,
    private val enableThermalOptimization: MutableState<Boolean>,
    private val edgeStrength: MutableState<Float>,
    private val gammaCorrection: MutableState<Float>,
    private val contrastEnhancement: MutableState<Float>
) : (() -> Unit) {
    override fun invoke() {
        enableSupersampling.value = true
        // The fixed factor 2.5f replaces whatever factor was chosen before.
        supersamplingFactor.value = 2.5f
        enableLanczosDownsampling.value = true
        enableAdaptiveThreshold.value = true
        // This preset turns Atkinson dithering off, whereas the standard preset turns it on.
        enableAtkinsonDithering.value = false
        enableEdgeEnhancement.value = true
        enableThermalOptimization.value = true
        // Edge strength, gamma and contrast get fixed values, so any earlier slider values are
        // lost.
        edgeStrength.value = 1.5f
        gammaCorrection.value = 0.7f
        contrastEnhancement.value = 1.3f
    }
}
