/*
 * Starts a range scan by reading the chosen video, time range, frame count and mode from state,
 * extracting that many frames, and looking up or creating a database analysis row for each frame.
 * On success it moves the flow to frame selection with every frame selected and the analysis ids
 * stored in the same order as the frames; any exception instead records an error message.
 */
package com.dratetia.smileprintauto.video

import android.util.Log
import com.dratetia.smileprintauto.database.entity.ExtractionMode
import kotlinx.coroutines.flow.update

/**
 * 프레임 추출 (범위 스캔 시작)
 */
suspend fun PostureAnalysisViewModel.extractFramesTask() {
    // Without a selected video or its database id the function returns before touching the
    // extracting flag.
    val uri = _state.value.selectedVideoUri ?: return
    val videoId = _state.value.currentVideoId ?: return
    val start = _state.value.rangeStartMs
    val end = _state.value.rangeEndMs
    val count = _state.value.frameCount
    val extractionMode = _state.value.extractionMode

    // Every later path resets isExtractingFrames, both on success and in the catch.
    _state.update { it.copy(isExtractingFrames = true, extractionProgress = 0f) }

    try {
        // 프레임 추출
        val frames = videoProcessingManager.extractFramesWithMode(uri, start, end, count, extractionMode)
        Log.d("PostureAnalysisVM", "Extracted ${frames.size} frames")

        // DB에서 각 프레임의 분석 ID 가져오기 또는 생성
        val analysisIds = mutableListOf<Long>()
        // Timestamps assume even spacing: start 0, end 1000 and count 5 give an interval of 250
        // and times 0, 250, 500, 750, 1000. Integer division truncates, and a count of 1 or less
        // puts every frame at start.
        val frameInterval = if (count > 1) (end - start) / (count - 1) else 0L

        frames.forEachIndexed { index, frame ->
            val timeMs = start + (index * frameInterval)

            // DB에서 조회 또는 생성
            val dbExtractionMode = when (extractionMode) {
                FrameExtractionMode.NORMAL -> ExtractionMode.NORMAL
                FrameExtractionMode.DETAILED -> ExtractionMode.DETAILED
            }
            val (analysis, wasCached) = videoAnalysisRepository.getOrCreateAnalysis(
                videoId, timeMs, index, frame, dbExtractionMode
            )

            analysisIds.add(analysis.analysisId)

            if (wasCached) {
                Log.d("PostureAnalysisVM", "Frame $index: Cache HIT (analysis_id=${analysis.analysisId})")
            } else {
                Log.d("PostureAnalysisVM", "Frame $index: Cache MISS, created new analysis (analysis_id=${analysis.analysisId})")
            }
        }

        // ✅ 모든 프레임을 기본적으로 선택
        val allFrameIndices = frames.indices.toSet()

        _state.update {
            it.copy(
                currentStep = AnalysisStep.SELECT_FRAMES,
                extractedFrames = frames,
                extractedFrameAnalysisIds = analysisIds,
                selectedFramesForAnalysis = allFrameIndices,  // ✅ 모든 프레임 기본 선택
                isExtractingFrames = false,
                extractionProgress = 1.0f
            )
        }

        Log.d("PostureAnalysisVM", "All frames selected by default: $allFrameIndices")

    } catch (e: Exception) {
        Log.e("PostureAnalysisVM", "Frame extraction failed", e)
        _state.update {
            it.copy(
                isExtractingFrames = false,
                errorMessage = "프레임 추출 실패: ${e.message}"
            )
        }
    }
}
