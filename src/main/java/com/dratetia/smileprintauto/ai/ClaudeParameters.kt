package com.dratetia.smileprintauto.ai

/**
 * 프롬프트 파라미터 설정
 */
data class ClaudeParameters(
    val maxTokens: Int? = null,
    val temperature: Float? = null,
    val model: String? = null
)
