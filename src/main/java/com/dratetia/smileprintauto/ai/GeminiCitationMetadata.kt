package com.dratetia.smileprintauto.ai

// 인용 메타데이터
data class GeminiCitationMetadata(
    val citationSources: List<GeminiCitationSource>?
)
