/*
 * Counts seconds from zero while the progressive image is shown, one tick per second.
 */
package com.dratetia.smileprintauto.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.tickElapsedSeconds(
    showProgressiveImage: MutableState<Boolean>,
    elapsedSeconds: MutableState<Int>
) {
    if (!showProgressiveImage.value) return
    elapsedSeconds.value = 0
    while (showProgressiveImage.value) {
        // The flag is checked only before each delay, so one late tick can follow after it is
        // cleared.
        delay(1000)
        val current = elapsedSeconds.value
        elapsedSeconds.value = current + 1
    }
}
