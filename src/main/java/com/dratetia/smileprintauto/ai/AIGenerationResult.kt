/*
 * Represents an AI image generation outcome as one of four cases: success with bitmap and prompt
 * names, error, disabled, or daily limit reached.
 */
package com.dratetia.smileprintauto.ai

import android.graphics.Bitmap

/**
 * AI 이미지 생성 결과
 */
sealed class AIGenerationResult {
    data class Success(
        val generatedBitmap: Bitmap,
        val claudeDescription: String,
        val claudePromptName: String,
        val gptPromptName: String
    ) : AIGenerationResult()

    data class Error(val message: String) : AIGenerationResult()
    object Disabled : AIGenerationResult()
    /**
     * Carries both the current usage and the limit, so callers can report figures such as 5 of 5.
     */
    data class DailyLimitExceeded(val currentUsage: Int, val dailyLimit: Int) : AIGenerationResult()
}
