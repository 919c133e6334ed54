package com.dratetia.smileprintauto.video

/**
 * 비디오 메타데이터
 */
data class VideoMetadata(
    val duration: Long,           // 영상 길이 (ms)
    val width: Int,               // 영상 원본 너비 (px)
    val height: Int,              // 영상 원본 높이 (px)
    val frameRate: Float,         // 프레임레이트 (fps)
    val rotation: Int             // 회전 정보
) {
    /**
     * 영상 길이 (초 단위)
     */
    val durationSeconds: Float
        get() = duration / 1000f

    /**
     * 가로 세로 비율 (width / height)
     */
    val aspectRatio: Float
        get() = if (height > 0) width.toFloat() / height else 1f
}
