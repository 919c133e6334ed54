package com.dratetia.smileprintauto.printer

/**
 * 프린터 용지 폭
 *
 * 80mm/113mm 프린터 지원을 위한 폭 기반 이미지 생성
 */
enum class PaperWidth(
    val displayName: String,
    val widthMm: Int,
    val widthPixels: Int,
    val dashLineLength: Int
) {
    WIDTH_113MM(
        displayName = "113mm (4.4인치)",
        widthMm = 113,
        widthPixels = 800,
        dashLineLength = 54  // 폭 800px에 맞게 조정
    ),

    WIDTH_80MM(
        displayName = "80mm (3.1인치)",
        widthMm = 80,
        widthPixels = 600,
        dashLineLength = 48  // 폭 600px에 맞게 조정
    );

    companion object {
        /**
         * WidthMm 값으로 PaperWidth 찾기
         * @param widthMm 용지 폭 (mm)
         * @return 해당 PaperWidth, 없으면 WIDTH_113MM 반환
         */
        fun fromWidthMm(widthMm: Int): PaperWidth {
            // Any width other than 113 or 80, such as 0 or 58, falls back to the 113mm entry
            // instead of failing.
            return values().firstOrNull { it.widthMm == widthMm } ?: WIDTH_113MM
        }
    }
}
