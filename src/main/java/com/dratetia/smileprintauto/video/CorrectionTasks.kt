package com.dratetia.smileprintauto.video

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

/**
 * 개별 교정 이미지 생성 작업
 */
fun PostureAnalysisViewModel.correctionTask(
    index: Int,
    extractedFrames: List<Bitmap>
): suspend CoroutineScope.() -> Pair<Int, Bitmap>? = {
    val sourceFrame = extractedFrames.getOrNull(index)
    generateSingleCorrectionImage(index, sourceFrame)
}
