package com.dratetia.smileprintauto.ai

/**
 * 프롬프트 콘텐츠 (system과 user)
 */
data class ClaudePromptContent(
    val system: String,
    val user: String
)
