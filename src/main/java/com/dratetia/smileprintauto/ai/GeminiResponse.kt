package com.dratetia.smileprintauto.ai

// Gemini API Response 모델
data class GeminiResponse(
    val candidates: List<GeminiCandidate>?,
    val promptFeedback: GeminiPromptFeedback? = null,
    val usageMetadata: GeminiUsageMetadata? = null
)
