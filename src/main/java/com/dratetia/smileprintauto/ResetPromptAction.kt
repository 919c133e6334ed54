/*
 * Restores the cartoon caricature prompt pair in the shared AI settings, saves the result through
 * AIManager and confirms with a short toast.
 */
package com.dratetia.smileprintauto

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings

internal class ResetPromptAction(
    private val aiManager: AIManager,
    private val context: Context,
    private val aiSettingsState: MutableState<AISettings>
) : () -> Unit {

    /**
     * Only the two prompt fields go back to their defaults; the scales, the model and the other
     * settings keep their current values.
     */
    override fun invoke() {
        // 프롬프트를 기본값으로 리셋
        aiSettingsState.value = aiSettingsState.value.copy(
            customPrompt = "cartoon caricature style, exaggerated features, big head, small body, colorful, humorous expression",
            negativePrompt = "realistic, photographic, nsfw, ugly, blurry, low quality"
        )

        // 설정 저장
        aiManager.saveAISettings(aiSettingsState.value)
        android.widget.Toast.makeText(context, "프롬프트가 기본값으로 리셋되었습니다", android.widget.Toast.LENGTH_SHORT).show()
    }
}
