/*
 * Parsed reply to a chat request, holding its content blocks and optional token usage.
 */
package com.dratetia.smileprintauto.ai

data class ClaudeResponse(
    val id: String,
    val type: String,
    val role: String,
    val content: List<ClaudeResponseContent>,
    val usage: ClaudeUsage?
)
