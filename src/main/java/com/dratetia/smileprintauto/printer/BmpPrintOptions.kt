package com.dratetia.smileprintauto.printer

/**
 * BMP 출력을 위한 고급 설정
 */
data class BmpPrintOptions(
    val useMaxWidth: Boolean = true,
    val customWidth: Int = 0, // 사용자 지정 너비
    val enhanceQuality: Boolean = true,
    val enableDithering: Boolean = true,
    val threshold: Int = 128, // 이진화 임계값
    val contrastLevel: Float = 1.2f, // 대비 레벨
    val brightnessOffset: Float = -10f, // 밝기 오프셋
    val printDensity: Int = 7, // 프린터 밀도
    val feedLinesAfterPrint: Int = 3,
    val useWoosimImageAPI: Boolean = true, // Woosim Image API 사용
    val pageHeight: Int = 2400, // Woosim 페이지 모드 높이 설정
    val forcePageMode: Boolean = false, // 강제 페이지 모드 사용
    val autoPageModeThreshold: Int = 1000 // 자동 페이지 모드 임계값 (픽셀)
)
