package com.dratetia.smileprintauto.viewmodel

import android.net.Uri
import com.dratetia.smileprintauto.video.PoseData
import com.dratetia.smileprintauto.video.VideoMetadata

/**
 * Video analysis screen UI state.
 */
data class VideoAnalysisState(
    val videoUri: Uri? = null,
    val videoId: Long? = null,
    val videoMetadata: VideoMetadata? = null,
    val rangeStartMs: Long = 0L,
    val rangeEndMs: Long = 0L,
    val frameCount: Int = 15,
    val poseData: PoseData? = null,
    val isExtractingFrames: Boolean = false,
    val extractionProgress: Float = 0f,
    val extractedFrameIds: List<Long> = emptyList()
)
