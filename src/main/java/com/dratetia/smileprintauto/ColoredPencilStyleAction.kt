/*
 * Applies a colored-pencil preset to the shared AI settings when invoked, then saves it and shows
 * a short toast. The current AISettings in the Compose MutableState is replaced by a copy that
 * overwrites the prompt, the negative prompt, both scales and the model name, so every other field
 * carries over.
 */
package com.dratetia.smileprintauto

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings

internal class ColoredPencilStyleAction(
    private val aiManager: AIManager,
    private val context: Context,
    private val aiSettingsState: MutableState<AISettings>
) : () -> Unit {
    override fun invoke() {
        // 색연필 스케치 스타일 설정
        aiSettingsState.value = aiSettingsState.value.copy(
            customPrompt = "colored pencil drawing on paper, hand-drawn illustration, soft pencil strokes, artistic sketch style, warm pastel colors, visible paper texture, traditional art medium, crosshatching and blending, art student drawing, sketchbook artwork, gentle shading, organic lines, human touch, imperfect beautiful drawing, artistic interpretation",
            // 실사/디지털 느낌을 제한하는 네거티브 프롬프트
            negativePrompt = "photo, photography, realistic, digital art, 3d render, computer graphics, sharp focus, high resolution photo, HDR, glossy, plastic",
            primaryScale = 0.45f,
            secondaryScale = 8.5f,
            // DreamShaper 모델 설정
            stableDiffusionModel = "dream-shaper-v8"
        )

        // This runs after the assignment and reads the state back, so the saved settings include
        // the preset.
        aiManager.saveAISettings(aiSettingsState.value)
        android.widget.Toast.makeText(context, "색연필 스케치 스타일 + DreamShaper 모델 적용", android.widget.Toast.LENGTH_SHORT).show()
    }
}
