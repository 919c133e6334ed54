/*
 * Selects GPT_IMAGE_1 as the OpenAI model in the shared settings and saves straight away; no other
 * field changes.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings
import com.dratetia.smileprintauto.ai.OpenAIModelType

internal class SetGptImageModelAction(
    private val aiManager: AIManager,
    private val aiSettingsState: MutableState<AISettings>
) : () -> Unit {

    override fun invoke() {
        aiSettingsState.value = aiSettingsState.value.copy(openAiModelType = OpenAIModelType.GPT_IMAGE_1)
        // The save reads the state after the write, so the stored copy has the new model.
        aiManager.saveAISettings(aiSettingsState.value)
    }
}
