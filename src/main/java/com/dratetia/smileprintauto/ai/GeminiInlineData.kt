/*
 * Pairs a string payload with its MIME type, which is "image/jpeg" unless another is given.
 */
package com.dratetia.smileprintauto.ai

data class GeminiInlineData(
    val mimeType: String = "image/jpeg",  // 기본값 제공
    val data: String
)
