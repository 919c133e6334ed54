package com.dratetia.smileprintauto.ai

/**
 * 이미지 소스
 */
data class ClaudeImageSource(
    val type: String = "base64",
    val media_type: String = "image/jpeg",
    val data: String
)
