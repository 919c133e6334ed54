/*
 * Sampling settings default to temperature 0.9, topK 40, topP 0.95 and 2048 output tokens, with no
 * stop sequences.
 */
package com.dratetia.smileprintauto.ai

data class GeminiGenerationConfig(
    val temperature: Float? = 0.9f,
    val topK: Int? = 40,
    val topP: Float? = 0.95f,
    val maxOutputTokens: Int? = 2048,
    val stopSequences: List<String>? = null
)
