package com.dratetia.smileprintauto.video.composables

/**
 * 드래그 크롭 영역
 */
data class DragCropRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    /**
     * Negative when right lies left of left; isEmpty covers this.
     */
    val width: Float get() = right - left
    val height: Float get() = bottom - top

    // 크롭 영역의 너비나 높이가 0 이하인지 확인
    fun isEmpty(): Boolean = width <= 0f || height <= 0f
}
