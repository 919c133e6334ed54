/*
 * Groups a default model, size and quality with an optional style and an n that defaults to 1 but
 * may be null.
 */
package com.dratetia.smileprintauto.ai

data class GptDefaultSettings(
    val model: String,
    val size: String,
    val quality: String,
    val style: String? = null,
    val n: Int? = 1
)
