/*
 * Lists the six video analysis stages in declaration order, each with a Korean label.
 */
package com.dratetia.smileprintauto.video

/**
 * 영상 분석 작업 단계
 */
enum class AnalysisStep(val stepName: String) {
    SELECT_VIDEO("비디오 선택"),
    SELECT_RANGE("범위 선택"),
    EXTRACT_FRAMES("프레임 추출"),
    SELECT_FRAMES("프레임 선택"),
    ANALYZE_POSE("자세 분석"),
    SHOW_RESULTS("결과 확인")
}
