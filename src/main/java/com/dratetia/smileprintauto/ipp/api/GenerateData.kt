package com.dratetia.smileprintauto.ipp.api

/**
 * Data payload for generate response.
 */
data class GenerateData(
    val status: String,
    val log_id: String? = null,
    val job_id: String? = null,
    val style_id: String? = null,
    val image_url: String? = null,
    val print_token: String? = null,
    val copies: Int? = null,
    val poll_url: String? = null,
    val message: String? = null,
)
