/*
 * Applies a marker-sketch caricature preset to the shared AI settings and saves it, without
 * showing a toast. One copy replaces both prompts and both scales, while the current model and the
 * other fields are kept.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings

internal class SketchStyleAction(
    private val aiManager: AIManager,
    private val aiSettingsState: MutableState<AISettings>
) : () -> Unit {
    override fun invoke() {
        // 스케치 스타일 설정
        aiSettingsState.value = aiSettingsState.value.copy(
            customPrompt = "street artist caricature, quick sketch style, marker drawing, boardwalk caricature, expressive lines, exaggerated smile, tourist caricature, colorful markers, spontaneous art",
            negativePrompt = "digital, 3d, photorealistic, dark",
            primaryScale = 0.65f,
            secondaryScale = 9.0f
        )
        // The save comes after the copy, so the preset is what gets stored.
        aiManager.saveAISettings(aiSettingsState.value)
    }
}
