/*
 * Selects DALLE_3 as the OpenAI model in the shared settings and saves at once; all other fields
 * stay untouched.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings
import com.dratetia.smileprintauto.ai.OpenAIModelType

internal class SetDalle3ModelAction(
    private val aiManager: AIManager,
    private val aiSettingsState: MutableState<AISettings>
) : () -> Unit {

    override fun invoke() {
        aiSettingsState.value = aiSettingsState.value.copy(openAiModelType = OpenAIModelType.DALLE_3)
        // The save comes after the assignment, so the stored copy carries the new model.
        aiManager.saveAISettings(aiSettingsState.value)
    }
}
