/*
 * Applies a vector-illustration preset to the shared AI settings and saves it. Both prompts and
 * both scales are replaced in one copy, so the model and the other fields keep their current
 * values.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings

internal class VectorStyleAction(
    private val aiManager: AIManager,
    private val aiSettingsState: MutableState<AISettings>
) : () -> Unit {
    override fun invoke() {
        // 벡터 일러스트 스타일 설정
        aiSettingsState.value = aiSettingsState.value.copy(
            customPrompt = "digital caricature illustration, vector art style, adobe illustrator artwork, clean shapes, bright colors, modern cartoon style, social media avatar, professional digital art",
            negativePrompt = "traditional media, pencil, sketch, photo",
            primaryScale = 0.55f,
            secondaryScale = 11.0f
        )
        // The save reads the state after the write, so the preset is what gets stored.
        aiManager.saveAISettings(aiSettingsState.value)
    }
}
