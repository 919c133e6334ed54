/*
 * Describes one style: only style_id and style_name are required, while the six other text fields
 * default to null.
 */
package com.dratetia.smileprintauto.ipp.api

data class StyleItem(
    val style_id: String,
    val style_name: String,
    val description: String? = null,
    val prompt: String? = null,
    val thumbnail_url: String? = null,
    val ai_model: String? = null,
    val category: String? = null,
    val aspect_ratio: String? = null
)
