/*
 * Holds image_url, copies and print_token; each defaults to null when omitted.
 */
package com.dratetia.smileprintauto.ipp.api

data class PrintData(
    val image_url: String? = null,
    val copies: Int? = null,
    val print_token: String? = null
)
