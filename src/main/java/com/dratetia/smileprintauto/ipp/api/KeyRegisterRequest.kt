/*
 * Registration request body; Gson serializes the property names as the JSON keys.
 */
package com.dratetia.smileprintauto.ipp.api

data class KeyRegisterRequest(
    val location: String,
    val admin_email: String
)
