/*
 * A no-argument callback that hides the captured image, drops its bitmap reference and clears the
 * AI-generated flag in one call.
 */
package com.dratetia.smileprintauto.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal class ResetCapturedImageAction(
    private val showCapturedImage: MutableState<Boolean>,
    private val capturedImage: MutableState<Bitmap?>,
    private val isAIGenerated: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showCapturedImage.value = false
        capturedImage.value = null
        isAIGenerated.value = false
    }
}
