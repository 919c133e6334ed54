package com.dratetia.smileprintauto.woosim_sdk.printer

/**
 * BMP 인쇄 품질 개선을 위한 옵션
 */
data class BmpPrintOptions(
    val useMaxWidth: Boolean = true,           // 최대 폭까지 확장
    val customWidth: Int = 0,                  // 사용자 지정 폭 (0이면 자동)
    val enhanceQuality: Boolean = true,        // 품질 개선 활성화
    val enableDithering: Boolean = true,       // 디더링 활성화
    val threshold: Int = 128,                  // 이진화 임계값 (0-255)
    val contrastLevel: Float = 1.2f,          // 대비 조정 (1.0 = 원본)
    val brightnessOffset: Float = -10f,       // 밝기 오프셋
    val printDensity: Int = 7,                // 인쇄 밀도
    val feedLinesAfterPrint: Int = 3,         // 인쇄 후 용지 이송 줄 수
    val useWoosimImageAPI: Boolean = true,    // Woosim 이미지 API 사용
    val pageHeight: Int = 2400,               // PageMode 페이지 높이
    val forcePageMode: Boolean = false,       // 항상 PageMode 사용
    val autoPageModeThreshold: Int = 1000     // 이 높이 이상이면 자동으로 PageMode 사용
)
