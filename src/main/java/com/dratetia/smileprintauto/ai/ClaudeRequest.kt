/*
 * Body of one chat request; only messages is required, and every other field has a default.
 */
package com.dratetia.smileprintauto.ai

data class ClaudeRequest(
    val model: String = "claude-3-5-sonnet-20241022",
    val max_tokens: Int = 1024,
    val messages: List<ClaudeMessage>,
    val system: String? = null,
    val temperature: Float? = null
)
