package com.dratetia.smileprintauto.database.entity

/**
 * Extracted frame entity
 * 추출된 프레임 및 AI 분석 결과
 */
data class ExtractedFrameEntity(
    val frameId: Long = 0,

    val videoId: Long,
    val framePath: String,                      // 프레임 파일 경로
    val timestampMs: Long,                      // 타임스탬프 (밀리초)
    val frameNumber: Int,                       // 프레임 번호
    val width: Int,                             // 프레임 너비
    val height: Int,                            // 프레임 높이
    
    // MoveNet 분석 결과
    val movenetResult: String? = null,
    val movenetConfidence: Float? = null,
    
    // Gemini AI Coaching 결과
    val geminiCoaching: String? = null,
    
    // 생성된 이미지 경로
    val guideImagePath: String? = null,
    
    // 상태
    val isAnalyzed: Boolean = false,
    val hasCoaching: Boolean = false,
    val hasGuide: Boolean = false,
    
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
