/*
 * Singleton callback that accepts a FrameExtractionMode and ignores it, so invoking it changes no
 * state.
 */
package com.dratetia.smileprintauto.activity

import com.dratetia.smileprintauto.video.FrameExtractionMode
import kotlin.jvm.internal.Lambda

object VideoAnalysisScreenLambda3 : Lambda<Unit>(1), Function1<FrameExtractionMode, Unit> {
    override fun invoke(state: FrameExtractionMode) {
    }
}
