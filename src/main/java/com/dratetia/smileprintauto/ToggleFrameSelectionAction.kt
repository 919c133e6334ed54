/*
 * Forwards each Int index it receives to the view model's toggleFrameSelection, as a Function1 of
 * Int.
 */
package com.dratetia.smileprintauto

import com.dratetia.smileprintauto.video.PostureAnalysisViewModel

internal class ToggleFrameSelectionAction(private val viewModel: PostureAnalysisViewModel) : Function1<Int, Unit> {
    override fun invoke(index: Int) {
        viewModel.toggleFrameSelection(index);
    }
}
