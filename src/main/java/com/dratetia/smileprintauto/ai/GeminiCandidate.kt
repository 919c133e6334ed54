/*
 * One generated candidate; finish reason, safety ratings and citations may be null, and citations
 * default to null.
 */
package com.dratetia.smileprintauto.ai

data class GeminiCandidate(
    val content: GeminiContent,
    val finishReason: String?,
    val safetyRatings: List<GeminiSafetyRating>?,
    val citationMetadata: GeminiCitationMetadata? = null
)
