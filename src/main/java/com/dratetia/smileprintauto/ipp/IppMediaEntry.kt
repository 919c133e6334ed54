/*
 * Media keyword with its width and height in hundredths of a millimetre.
 */
package com.dratetia.smileprintauto.ipp

data class IppMediaEntry(
    val keyword: String,         // "na_index-4x6_4x6in"
    val widthHundredths: Int,    // 10160
    val heightHundredths: Int,   // 15240
)
