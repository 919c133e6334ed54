/*
 * Holds the parameters of one prompt-based image request; sizes and sample count are strings, and
 * every field except key and prompt has a default.
 */
package com.dratetia.smileprintauto.ai

data class StableDiffusionTextRequest(
    val key: String,
    val prompt: String,
    val width: String = "512",
    val height: String = "512",
    val samples: String = "1",
    val negative_prompt: String? = null,
    val guidance_scale: Float? = 7.5f,
    val seed: String? = null,
    val safety_checker: Boolean? = false,
    val enhance_prompt: Boolean? = false,
    val model_id: String? = "toonyou"
)
