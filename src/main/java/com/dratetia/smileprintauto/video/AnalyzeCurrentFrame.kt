/*
 * Grabs the video frame at a given time, optionally crops it to the zoom or drag-selected region,
 * runs pose detection on the result and stores the detected pose as the baseline in the view
 * model's state. Each failure (no frame, no crop, no pose, or any thrown exception) ends the call
 * with an errorMessage in state rather than an exception to the caller.
 */
package com.dratetia.smileprintauto.video

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import com.dratetia.smileprintauto.video.composables.CropInfo
import kotlinx.coroutines.flow.update

/**
 * 현재 프레임 분석
 */
suspend fun PostureAnalysisViewModel.analyzeCurrentFrame(
    timeMs: Long,
    cropInfo: CropInfo?,
    uri: Uri
) {
    try {
        Log.d("PostureAnalysisVM", "Analyzing frame at ${timeMs} ms (crop: ${cropInfo != null})")

        // 프레임 추출
        var bitmap: Bitmap? = videoProcessingManager.getFrameAtTime(uri, timeMs)
        if (bitmap == null) {
            Log.e("PostureAnalysisVM", "Failed to extract frame at $timeMs")
            _state.update {
                it.copy(errorMessage = "프레임 추출 실패")
            }
            return
        }

        // 크롭 적용
        bitmap = when (cropInfo) {
            is CropInfo.Zoom -> cropFrameFromZoom(bitmap, cropInfo)
            is CropInfo.DragSelect -> cropFrameFromDragSelect(bitmap, cropInfo)
            null -> bitmap
        }

        if (bitmap == null) {
            Log.e("PostureAnalysisVM", "Failed to crop frame")
            _state.update {
                it.copy(errorMessage = "확대 영역 추출 실패")
            }
            return
        }

        // 포즈 감지
        val startTime = System.currentTimeMillis()
        val poseData = poseDetectionManager.detectPose(bitmap)
        val endTime = System.currentTimeMillis()

        if (poseData != null) {
            Log.d("PostureAnalysisVM", "Pose detected: ${poseData.keypoints.size} keypoints, confidence: ${poseData.confidence}, took ${endTime - startTime}ms")

            _state.update {
                it.copy(
                    baselinePoseData = poseData
                )
            }
        } else {
            Log.w("PostureAnalysisVM", "Pose detection failed for frame at $timeMs")
            _state.update {
                it.copy(
                    baselinePoseData = null,
                    errorMessage = "포즈 감지 실패"
                )
            }
        }

    } catch (e: Exception) {
        Log.e("PostureAnalysisVM", "Failed to analyze frame at $timeMs", e)
        _state.update {
            it.copy(
                baselinePoseData = null,
                errorMessage = "프레임 분석 실패: ${e.message}"
            )
        }
    }
}
