package com.dratetia.smileprintauto.ai

/**
 * 프롬프트 카테고리
 */
data class ClaudeCategory(
    val id: String,
    val name: String,
    val description: String? = null,
    val icon: String? = null
)
