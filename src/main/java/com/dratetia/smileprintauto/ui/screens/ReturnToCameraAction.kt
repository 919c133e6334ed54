/*
 * Handles the retake button by hiding the AI preview, printing, progressive and captured-image
 * views, clearing the AI-result flag and dropping both bitmaps, so the screen falls back to the
 * live camera. All seven states are reset together, because any one left set would keep an old
 * view or image on screen.
 */
package com.dratetia.smileprintauto.ui.screens

import android.graphics.Bitmap
import android.util.Log

import androidx.compose.runtime.MutableState

class ReturnToCameraAction(
    private val tag: String,
    private val showAIPreviewDialogState: MutableState<Boolean>,
    private val isPrintingState: MutableState<Boolean>,
    private val showProgressiveImageState: MutableState<Boolean>,
    private val showCapturedImageState: MutableState<Boolean>,
    private val capturedImageState: MutableState<Bitmap?>,
    private val isAIGeneratedState: MutableState<Boolean>,
    private val aiPreviewBitmapState: MutableState<Bitmap?>
) : () -> Unit {
    override fun invoke() {
        showAIPreviewDialogState.value = false
        isPrintingState.value = false
        showProgressiveImageState.value = false
        showCapturedImageState.value = false
        capturedImageState.value = null
        isAIGeneratedState.value = false
        aiPreviewBitmapState.value = null
        Log.d(tag, "다시 찍기 버튼 클릭 - 카메라 화면으로 이동")
    }
}
