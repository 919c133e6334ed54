/*
 * Models a generation reply in which only status is non-null, while output, meta and the other
 * fields may be absent.
 */
package com.dratetia.smileprintauto.ai

data class StableDiffusionResponse(
    val status: String,
    val generationTime: Double?,
    val id: Long?,
    val output: List<String>?,
    val meta: StableDiffusionMeta?,

    val fetch_result: String?,
    val message: String?
)
