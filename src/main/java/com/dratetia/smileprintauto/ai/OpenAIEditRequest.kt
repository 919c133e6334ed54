package com.dratetia.smileprintauto.ai

/**
 * OpenAI 이미지 편집 요청 데이터 클래스 (GPT Image 1 등)
 */
data class OpenAIEditRequest(
    val model: String = "gpt-image-1",
    val image: List<String>,  // Base64 인코딩된 이미지 배열
    val prompt: String,
    val size: String = "1024x1024",
    val quality: String = "high",
    val output_format: String = "png",
    val n: Int = 1
)
