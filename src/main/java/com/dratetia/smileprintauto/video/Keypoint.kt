package com.dratetia.smileprintauto.video

/**
 * 관절 키포인트 데이터
 */
data class Keypoint(
    val id: Int,
    val name: String,
    val x: Float,
    val y: Float,
    val confidence: Float
)
