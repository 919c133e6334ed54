/*
 * Token counts for one exchange, split into prompt input and generated output.
 */
package com.dratetia.smileprintauto.ai

data class ClaudeUsage(
    val input_tokens: Int,
    val output_tokens: Int
)
