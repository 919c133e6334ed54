/*
 * Sets a pop-art prompt and negative prompt in the shared settings and leaves every other field
 * unchanged.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AISettings

internal class PopArtStyleAction(
    private val aiSettingsState: MutableState<AISettings>
) : () -> Unit {
    /**
     * Nothing is saved here, so the preset stays in memory until a save action runs.
     */
    override fun invoke() {
        // 팝아트 스타일 설정
        aiSettingsState.value = aiSettingsState.value.copy(
            customPrompt = "pop art style portrait, andy warhol inspired, bold colors, high contrast, comic book style, retro vintage",
            negativePrompt = "realistic, photograph, dull colors, low contrast, modern, ugly"
        )
    }
}
