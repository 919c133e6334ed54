/*
 * Requires only status; log_id, job_id, image_url and print_token default to null.
 */
package com.dratetia.smileprintauto.ipp.api

data class StatusData(
    val status: String,
    val log_id: String? = null,
    val job_id: String? = null,
    val image_url: String? = null,
    val print_token: String? = null
)
