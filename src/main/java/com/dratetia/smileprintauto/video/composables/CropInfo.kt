package com.dratetia.smileprintauto.video.composables

/**
 * 조정 정보
 */
sealed class CropInfo {
    /**
     * 드래그 크롭 영역 (정규화 좌표)
     */
    data class DragSelect(
        val leftRatio: Float,
        val topRatio: Float,
        val rightRatio: Float,
        val bottomRatio: Float
    ) : CropInfo() {
        // Width/Height 비율 반환
        val widthRatio: Float get() = rightRatio - leftRatio
        /**
         * Either ratio is negative when the edges are reversed, and isEmpty treats that, like
         * zero, as no crop area.
         */
        val heightRatio: Float get() = bottomRatio - topRatio

        // 크롭 영역의 너비나 높이가 0 이하인지 확인
        fun isEmpty(): Boolean = widthRatio <= 0f || heightRatio <= 0f
    }

    data class Zoom(
        val scale: Float,
        val offsetX: Float,
        val offsetY: Float
    ) : CropInfo()
}
