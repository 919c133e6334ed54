/*
 * Holds the generation settings nested in a StableDiffusionResponse's meta field; every field is
 * nullable, so any may be missing.
 */
package com.dratetia.smileprintauto.ai

data class StableDiffusionMeta(
    val prompt: String?,
    val model_id: String?,
    val negative_prompt: String?,
    val W: Int?,
    val H: Int?,
    val guidance_scale: Float?,
    val init_image: String?,
    val strength: Float?,
    val seed: Long?,
    val n_samples: Int?
)
