/*
 * A request needs its list of contents, while the generation config and safety settings default to
 * null.
 */
package com.dratetia.smileprintauto.ai

data class GeminiRequest(
    val contents: List<GeminiContent>,
    val generationConfig: GeminiGenerationConfig? = null,
    val safetySettings: List<GeminiSafetySetting>? = null
)
