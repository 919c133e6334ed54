package com.dratetia.smileprintauto.video

/**
 * 프레임 추출 모드
 */
enum class FrameExtractionMode(val displayName: String, val description: String) {
    /** 일반 추출: 키프레임만 추출 (빠름) */
    NORMAL("일반", "빠른 추출 (키프레임만)"),

    /** 상세 추출: 모든 프레임 추출 */
    DETAILED("상세", "정밀 추출 (모든 프레임)")
}
