/*
 * Moves a progress value from 0 to 1 in 100 ms steps while the progressive image is shown. The run
 * takes 70 seconds when AI generation is expected and 10 seconds otherwise.
 */
package com.dratetia.smileprintauto.ui.screens

import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AISettings
import com.dratetia.smileprintauto.ai.PromptMode
import com.dratetia.smileprintauto.ai.SDPromptMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.animateProgress(
    showProgressiveImage: MutableState<Boolean>,
    animationProgress: MutableState<Float>,
    aiSettings: MutableState<AISettings>
) {
    if (!showProgressiveImage.value) return
    animationProgress.value = 0f
    // AI가 켜져 있고 프롬프트 모드가 NONE이 아닌 경우 AI 생성 대기 프로그레스 사용 (70초)
    val isAIEnabled = aiSettings.value.enabled &&
                      (aiSettings.value.promptMode != PromptMode.NONE ||
                       aiSettings.value.sdPromptMode != SDPromptMode.NONE)
    val totalDuration = if (isAIEnabled) 70000L else 10000L
    // With AI, 70000 / 100 gives 700 steps of 1/700 each; without AI, 10000 / 100 gives 100 steps
    // of 0.01.
    val steps = (totalDuration / 100L).toInt()
    val increment = 1f / steps

    while (showProgressiveImage.value && animationProgress.value < 1f) {
        delay(100)
        // The cap stops float rounding from pushing the value past 1, and reaching 1 ends the
        // loop.
        animationProgress.value =
            (animationProgress.value + increment).coerceAtMost(1f)
    }
}
