/*
 * Holds one safety rating: a category, a probability label and an optional blocked flag.
 */
package com.dratetia.smileprintauto.ai

data class GeminiSafetyRating(
    val category: String,
    val probability: String,
    val blocked: Boolean? = null
)
