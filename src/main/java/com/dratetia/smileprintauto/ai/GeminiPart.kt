/*
 * One piece of content holds text, inline data, both or neither, and each is null by default.
 */
package com.dratetia.smileprintauto.ai

data class GeminiPart(
    val text: String? = null,
    val inlineData: GeminiInlineData? = null
)
