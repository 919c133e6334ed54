/*
 * Saves the current AI preview bitmap to the gallery through saveImageToGallery and reports its
 * boolean result with a short toast.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dratetia.smileprintauto.utils.saveImageToGallery

class SaveAiPreviewAction(
    private val aiPreviewBitmapState: MutableState<Bitmap?>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // When no preview bitmap exists the let block is skipped, so nothing is saved and no toast
        // appears.
        aiPreviewBitmapState.value?.let { bitmap ->
            val success = saveImageToGallery(context, bitmap)
            if (success) {
                Toast.makeText(context, "AI 캐리커처가 갤러리에 저장되었습니다", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "저장 실패", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
