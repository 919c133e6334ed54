/*
 * Registration reply: only api_key is required; the other fields default to null.
 */
package com.dratetia.smileprintauto.ipp.api

data class KeyRegisterData(
    val api_key: String,
    val location: String? = null,
    val admin_customer_id: String? = null,
    val default_style_id: String? = null
)
