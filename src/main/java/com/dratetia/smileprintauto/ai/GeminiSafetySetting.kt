/*
 * Pairs a safety category with a threshold that defaults to BLOCK_NONE.
 */
package com.dratetia.smileprintauto.ai

data class GeminiSafetySetting(
    val category: String,
    val threshold: String = "BLOCK_NONE"
)
