/*
 * Lists the two supported paper widths, each pairing its millimetre size with a pixel width and a
 * dash-line length.
 */
package com.dratetia.smileprintauto.woosim_sdk.printer

/**
 * 용지 폭 설정
 */
enum class PaperWidth(
    val displayName: String,
    val widthMm: Int,
    val widthPixels: Int,
    val dashLineLength: Int
) {
    WIDTH_113MM("113mm (4.4인치)", 113, 800, 54),
    WIDTH_80MM("80mm (3.1인치)", 80, 640, 48);

    companion object {
        /**
         * 밀리미터로부터 PaperWidth 찾기
         */
        fun fromWidthMm(widthMm: Int): PaperWidth {
            // Any unmatched value, e.g. 58, falls back to WIDTH_113MM rather than failing.
            return values().firstOrNull { it.widthMm == widthMm } ?: WIDTH_113MM
        }
    }
}
