/*
 * Feedback on a prompt carries an optional block reason and a list of safety ratings, both
 * nullable.
 */
package com.dratetia.smileprintauto.ai

data class GeminiPromptFeedback(
    val blockReason: String?,
    val safetyRatings: List<GeminiSafetyRating>?
)
