/*
 * Wraps a required list of StyleItem with optional total and default_style_id, both null by
 * default.
 */
package com.dratetia.smileprintauto.ipp.api

data class StylesData(
    val styles: List<StyleItem>,
    val total: Int? = null,
    val default_style_id: String? = null,
    // location(없을 수도)
    val location: String? = null
)
