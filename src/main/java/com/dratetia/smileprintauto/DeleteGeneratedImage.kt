/*
 * A callback that discards the generated image by setting generatedImageBitmap to null, then
 * confirms this with a short Toast.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState

class DeleteGeneratedImage(
    private val context: Context,
    private val generatedImageBitmap: MutableState<Bitmap?>
) : () -> Unit {
    override operator fun invoke() {
        // Only the state reference is dropped here; the Bitmap itself is not recycled.
        generatedImageBitmap.value = null
        Toast.makeText(context, "생성된 이미지를 삭제했습니다.", Toast.LENGTH_SHORT).show()
    }
}
