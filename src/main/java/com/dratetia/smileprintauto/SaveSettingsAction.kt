/*
 * Saves whatever AISettings the shared state holds at call time, without changing it and without
 * any feedback to the user.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings

internal class SaveSettingsAction(
    private val aiManager: AIManager,
    private val aiSettingsState: MutableState<AISettings>
) : () -> Unit {

    override fun invoke() {
        aiManager.saveAISettings(aiSettingsState.value)
    }
}
