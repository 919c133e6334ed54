/*
 * Copies the given value into primaryScale of the shared AI settings without saving; saving is
 * left to a save action.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AISettings

internal class UpdatePrimaryScaleAction(
    private val aiSettingsState: MutableState<AISettings>
) : (Float) -> Unit {

    override fun invoke(value: Float) {
        aiSettingsState.value = aiSettingsState.value.copy(primaryScale = value)
    }
}
