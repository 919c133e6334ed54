package com.dratetia.smileprintauto.ai

/**
 * 메시지 콘텐츠 (이미지 포함)
 */
data class ClaudeContent(
    val type: String,
    val text: String? = null,
    val source: ClaudeImageSource? = null
)
