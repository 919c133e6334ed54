/*
 * Zero-argument callback that switches off six processing flags at once by writing false to each
 * shared MutableState it was given.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class DisableAllOptions(private val enableSupersampling: MutableState<Boolean>, private val enableLanczosDownsampling: MutableState<Boolean>, private val enableAdaptiveThreshold: MutableState<Boolean>, private val enableAtkinsonDithering: MutableState<Boolean>, private val enableEdgeEnhancement: MutableState<Boolean>, private val enableThermalOptimization: MutableState<Boolean>) :
    Function0<Unit> {
    override fun invoke() {
        // Each write replaces the held value, so any composable that reads these states recomposes
        // with its option unchecked.
        enableSupersampling.value = false
        enableLanczosDownsampling.value = false
        enableAdaptiveThreshold.value = false
        enableAtkinsonDithering.value = false
        enableEdgeEnhancement.value = false
        enableThermalOptimization.value = false
    }
}
