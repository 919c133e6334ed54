package com.dratetia.smileprintauto.ai

/**
 * OpenAI 이미지 생성 요청 데이터 (DALL-E 3)
 */
data class OpenAIRequest(
    val model: String = "dall-e-3",
    val prompt: String,
    val n: Int = 1,
    val size: String = "1024x1024",
    val quality: String = "standard",  // DALL-E 3: standard, hd
    val response_format: String? = "b64_json",  // DALL-E: b64_json 또는 url, GPT: null (항상 b64_json)
    val output_format: String? = null,  // GPT Image 1: png, webp, jpeg
    val background: String? = null  // GPT Image 1: transparent, opaque
)
