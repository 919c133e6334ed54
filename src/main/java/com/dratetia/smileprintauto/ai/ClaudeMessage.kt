package com.dratetia.smileprintauto.ai

/**
 * Claude API 메시지
 */
data class ClaudeMessage(
    val role: String,
    val content: List<ClaudeContent>
)
