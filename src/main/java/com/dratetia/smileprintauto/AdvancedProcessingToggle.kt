/*
 * Callback taking a checked flag and storing it in the shared advanced-processing Compose state.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class AdvancedProcessingToggle(
    private val useAdvancedProcessing: MutableState<Boolean>
) : ((Boolean) -> Unit) {
    override fun invoke(checked: Boolean) {
        useAdvancedProcessing.value = checked
    }
}
