/*
 * Describes one citation: an optional start and end index, source URI and license, each nullable.
 */
package com.dratetia.smileprintauto.ai

data class GeminiCitationSource(
    val startIndex: Int?,
    val endIndex: Int?,
    val uri: String?,
    val license: String?
)
