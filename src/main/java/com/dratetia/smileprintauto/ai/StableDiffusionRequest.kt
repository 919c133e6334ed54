/*
 * Models the body of an image generation request: key, prompt and init_image are required, and
 * every other option has a default.
 */
package com.dratetia.smileprintauto.ai

/**
 * Width, height and samples default to the text values "512", "512" and "1", not numbers.
 */
data class StableDiffusionRequest(
    val key: String,
    val prompt: String,
    val init_image: String,
    val width: String = "512",
    val height: String = "512",
    val samples: String = "1",
    val negative_prompt: String? = null,
    val strength: Float? = 0.7f,
    val guidance_scale: Float? = 7.5f,
    val seed: String? = null,
    val base64: Boolean? = false,
    val safety_checker: Boolean? = false, // false: Safety checker is disabled
    val enhance_prompt: Boolean? = true,
    val model_id: String? = "realistic-vision-v51"
)
