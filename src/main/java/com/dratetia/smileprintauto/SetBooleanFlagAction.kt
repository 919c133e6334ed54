/*
 * Writes the given Boolean to debugMode in the shared AI settings and saves them at once.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings

internal class SetBooleanFlagAction(
    private val aiManager: AIManager,
    private val aiSettingsState: MutableState<AISettings>
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        aiSettingsState.value = aiSettingsState.value.copy(debugMode = checked)
        // The save comes after the write, so the new flag is what gets stored.
        aiManager.saveAISettings(aiSettingsState.value)
    }
}
