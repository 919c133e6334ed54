package com.dratetia.smileprintauto.viewmodel

import android.graphics.Bitmap

/**
 * Coaching Guide 화면 상태
 */
data class CoachingGuideState(
    val guideImage: Bitmap? = null,
    val imagePath: String? = null,
    val videoId: Long = -1,
    val frameIndex: Int = -1,
    val isLoading: Boolean = false,
    val isSaved: Boolean = false,
    val errorMessage: String? = null
)
