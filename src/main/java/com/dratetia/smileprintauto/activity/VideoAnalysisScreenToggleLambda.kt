/*
 * Callback that flips a shared Compose boolean state on each invocation.
 */
package com.dratetia.smileprintauto.activity

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class VideoAnalysisScreenToggleLambda(
    val showPoseOverlay: MutableState<Boolean>
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Reads then writes the same state, so two calls restore the original value.
        showPoseOverlay.value = showPoseOverlay.value.not()
    }
}
