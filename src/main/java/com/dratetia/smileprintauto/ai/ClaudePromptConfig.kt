package com.dratetia.smileprintauto.ai

/**
 * 프롬프트 설정
 */
data class ClaudePromptConfig(
    val version: String,
    val lastUpdated: String,
    val prompts: List<ClaudePromptTemplate>,
    val categories: List<ClaudeCategory>? = null,
    val defaultSettings: ClaudeDefaultSettings? = null
)
