/*
 * Exposes the view model's deselectAllFrames call as a Function0 that runs it on each invoke.
 */
package com.dratetia.smileprintauto

import com.dratetia.smileprintauto.video.PostureAnalysisViewModel

internal class DeselectAllFramesAction(private val viewModel: PostureAnalysisViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.deselectAllFrames();
    }
}
