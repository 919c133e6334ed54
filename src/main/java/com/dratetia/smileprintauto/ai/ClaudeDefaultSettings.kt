package com.dratetia.smileprintauto.ai

/**
 * 기본 설정
 */
data class ClaudeDefaultSettings(
    val model: String? = null,
    val maxTokens: Int? = null,
    val temperature: Float? = null
)
