package com.dratetia.smileprintauto.ai

/**
 * OpenAI 이미지 데이터
 */
data class OpenAIImageData(
    val b64_json: String?,  // Base64 인코딩된 이미지 (gpt-image-1은 항상 이것을 반환)
    val url: String?,       // URL (dall-e-2/3만 사용 가능, 60분 후 만료)
    val revised_prompt: String?  // AI가 수정한 프롬프트
)
