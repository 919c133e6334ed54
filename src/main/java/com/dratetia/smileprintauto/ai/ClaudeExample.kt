package com.dratetia.smileprintauto.ai

/**
 * 예제
 */
data class ClaudeExample(
    val input: String,
    val output: String
)
