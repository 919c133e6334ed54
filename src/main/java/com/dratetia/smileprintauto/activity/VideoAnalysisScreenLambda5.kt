/*
 * Bridges a two-argument callback to the held view model, forwarding each time and crop pair for
 * analysis.
 */
package com.dratetia.smileprintauto.activity

import com.dratetia.smileprintauto.video.composables.CropInfo
import com.dratetia.smileprintauto.viewmodel.VideoAnalysisViewModel
import kotlin.jvm.internal.Lambda

internal class VideoAnalysisScreenLambda5(
    private val viewModel: VideoAnalysisViewModel
) : Lambda<Unit>(2), Function2<Long, CropInfo, Unit> {
    override fun invoke(timeMs: Long, cropInfo: CropInfo) {
        // Both values reach the view model exactly as received here.
        viewModel.analyzeCropArea(timeMs, cropInfo)
    }
}
