/*
 * Holds one message's list of parts, tagged with the role "user" unless another role is given.
 */
package com.dratetia.smileprintauto.ai

data class GeminiContent(
    val role: String = "user",
    val parts: List<GeminiPart>
)
