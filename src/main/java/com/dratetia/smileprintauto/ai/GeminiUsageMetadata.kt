/*
 * Carries the prompt, candidates and total token counts, and any of them may be null.
 */
package com.dratetia.smileprintauto.ai

data class GeminiUsageMetadata(
    val promptTokenCount: Int?,
    val candidatesTokenCount: Int?,
    val totalTokenCount: Int?
)
