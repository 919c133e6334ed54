package com.dratetia.smileprintauto.viewmodel

import com.dratetia.smileprintauto.database.entity.ExtractedFrameEntity
import com.dratetia.smileprintauto.video.PoseData

/**
 * Frame-by-frame analysis state.
 */
data class FrameAnalysisState(
    val frames: List<ExtractedFrameEntity> = emptyList(),
    val currentFrameIndex: Int = 0,
    val currentAnalysisId: Long? = null,  // current analysis record ID
    val moveNetResult: PoseData? = null,
    val geminiCoaching: String? = null,
    val guideImagePath: String? = null,
    val isAnalyzing: Boolean = false,
    val isCoaching: Boolean = false,
    val isGeneratingGuide: Boolean = false
)
