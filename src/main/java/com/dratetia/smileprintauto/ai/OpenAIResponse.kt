package com.dratetia.smileprintauto.ai

/**
 * OpenAI 응답 데이터 클래스
 */
data class OpenAIResponse(
    val created: Long,
    val data: List<OpenAIImageData>
)
