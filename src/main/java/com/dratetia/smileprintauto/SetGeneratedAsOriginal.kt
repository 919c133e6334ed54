/*
 * Promotes a generated bitmap to the selected original. It moves the bitmap into
 * selectedImageBitmap, clears generatedImageBitmap, passes the bitmap with sharedPrefs to
 * saveTestImage, and then shows a short Toast.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState

class SetGeneratedAsOriginal(
    private val generatedBitmap: Bitmap,
    private val context: Context,
    private val selectedImageBitmap: MutableState<Bitmap?>,
    private val generatedImageBitmap: MutableState<Bitmap?>,
    private val sharedPrefs: SharedPreferences
) : () -> Unit {
    override operator fun invoke() {
        // 생성된 이미지를 원본으로 설정 (UI 업데이트)
        selectedImageBitmap.value = generatedBitmap
        // This is cleared after the move, so among these states only selectedImageBitmap still
        // references the bitmap.
        generatedImageBitmap.value = null
        // 새로운 원본을 저장
        saveTestImage(sharedPrefs, generatedBitmap)
        Toast.makeText(context, "생성된 이미지를 원본으로 설정했습니다.", Toast.LENGTH_SHORT).show()
    }
}
