package com.dratetia.smileprintauto.video

import android.graphics.Bitmap
import android.net.Uri

/**
 * Immutable state, so update it with copy(). The defaults describe an empty session: a 0–0 ms
 * range, no frames, nothing loading, and ten frames requested. The generated equals compares
 * Bitmap fields by reference, so an identical but new image still counts as a change.
 */
data class PostureAnalysisState(
    val currentStep: AnalysisStep = AnalysisStep.SELECT_VIDEO,
    val selectedVideoUri: Uri? = null,
    val currentVideoId: Long? = null,
    val videoMetadata: VideoMetadata? = null,
    val videoThumbnail: Bitmap? = null,
    val rangeStartMs: Long = 0,
    val rangeEndMs: Long = 0,
    val frameCount: Int = 10,
    val extractionMode: FrameExtractionMode = FrameExtractionMode.NORMAL,
    val extractedFrames: List<Bitmap> = emptyList(),
    val extractedFrameAnalysisIds: List<Long> = emptyList(),  // 추출된 프레임의 DB ID
    val selectedFramesForAnalysis: Set<Int> = emptySet(),
    val poseData: PoseData? = null,
    val geminiAnalysisResult: String? = null,
    val claudeAnalysisResult: String? = null,
    val correctionImage: Bitmap? = null,
    // 사용자 포인트
    val userPoints: Int = 0,
    // 보정 이미지 생성용 (여러 장 지원)
    val selectedFramesForCorrection: Set<Int> = emptySet(),
    val correctionImages: Map<Int, Bitmap> = emptyMap(),
    val correctionResults: Map<Int, String> = emptyMap(),
    // 로딩 상태
    val isLoadingMetadata: Boolean = false,
    val isExtractingFrames: Boolean = false,
    val extractionProgress: Float = 0f,
    val isAnalyzing: Boolean = false,
    val analysisProgress: Float = 0f,
    val isDeepAnalyzing: Boolean = false,
    val isGeneratingImage: Boolean = false,
    val generatingImageIndex: Int? = null,
    // 현재 프레임 분석 (범위 선택 화면) 결과
    val baselinePoseData: PoseData? = null,
    val errorMessage: String? = null
) {
    /** The frame that pose and coaching analysis use: the middle one of the selected frames, or of all when none is. */
    val analysisFrameIndex: Int
        get() = selectedFramesForAnalysis.sorted().let { it.getOrElse(it.size / 2) { extractedFrames.size / 2 } }
}
