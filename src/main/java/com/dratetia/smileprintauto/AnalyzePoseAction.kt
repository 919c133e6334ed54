/*
 * Exposes the view model's analyzePose call as a Function0 that runs it on each invoke.
 */
package com.dratetia.smileprintauto

import com.dratetia.smileprintauto.video.PostureAnalysisViewModel

internal class AnalyzePoseAction(private val viewModel: PostureAnalysisViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.analyzePose();
    }
}
