/*
 * Draws a pose skeleton on a Canvas. Each keypoint whose confidence is above 0.3 becomes a green
 * dot with a white ring, and fixed pairs of keypoint ids are joined by yellow lines through
 * drawPoseLine. Keypoint x and y are read as fractions of the canvas size, so they are scaled by
 * its width and height. The lines are drawn after all the dots, so they paint over them.
 */
package com.dratetia.smileprintauto.video.composables

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.dratetia.smileprintauto.video.PoseData

/**
 * 자세 감지 오버레이
 *
 * 관절 포인트 및 연결선 그리기
 */
@Composable
fun PoseOverlay(
    poseData: PoseData,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val width = size.width
        val height = size.height

        // 관절 포인트 그리기
        poseData.keypoints.forEach { keypoint ->
            if (keypoint.confidence > 0.3f) {  // 신뢰도 임계값
                // Example: x = 0.5 on a 400 px wide canvas gives 200 px.
                val x = keypoint.x * width
                val y = keypoint.y * height

                drawCircle(
                    color = Color.Green,
                    radius = 10f,
                    center = Offset(x, y)
                )

                // The ring is drawn after the fill so that it sits on top, and its 12 px radius
                // frames the 10 px dot.
                drawCircle(
                    color = Color.White,
                    radius = 12f,
                    center = Offset(x, y),
                    style = Stroke(width = 2f)
                )
            }
        }

        // 연결선 그리기
        // 어깨 연결
        drawPoseLine(poseData, width, height, 5, 6)  // 좌우 어깨

        // 몸통
        drawPoseLine(poseData, width, height, 5, 11)  // 좌어깨 -> 좌엉덩이
        drawPoseLine(poseData, width, height, 6, 12)  // 우어깨 -> 우엉덩이
        drawPoseLine(poseData, width, height, 11, 12) // 좌우 엉덩이

        // 팔
        drawPoseLine(poseData, width, height, 5, 7)   // 좌어깨 -> 좌팔꿈치
        drawPoseLine(poseData, width, height, 7, 9)   // 좌팔꿈치 -> 좌손목
        drawPoseLine(poseData, width, height, 6, 8)   // 우어깨 -> 우팔꿈치
        drawPoseLine(poseData, width, height, 8, 10)  // 우팔꿈치 -> 우손목

        // 다리
        drawPoseLine(poseData, width, height, 11, 13) // 좌엉덩이 -> 좌무릎
        drawPoseLine(poseData, width, height, 13, 15) // 좌무릎 -> 좌발목
        drawPoseLine(poseData, width, height, 12, 14) // 우엉덩이 -> 우무릎
        drawPoseLine(poseData, width, height, 14, 16) // 우무릎 -> 우발목
    }
}

/**
 * 포즈 선 그리기 헬퍼
 */
private fun DrawScope.drawPoseLine(
    poseData: PoseData,
    width: Float,
    height: Float,
    fromId: Int,
    toId: Int
) {
    // find returns the first keypoint with a matching id, or null, and a missing id skips the line
    // without error.
    val from = poseData.keypoints.find { it.id == fromId }
    val to = poseData.keypoints.find { it.id == toId }

    // Both ends use the same 0.3 threshold as the dots, so a line only ends at a joint that was
    // drawn.
    if (from != null && to != null &&
        from.confidence > 0.3f && to.confidence > 0.3f) {
        drawLine(
            color = Color.Yellow,
            start = Offset(from.x * width, from.y * height),
            end = Offset(to.x * width, to.y * height),
            strokeWidth = 4f
        )
    }
}
