/*
 * Takes a bitmap loaded through the legacy gallery path, puts it in the shared Compose state so
 * the screen shows it, then saves it with saveTestImage.
 */
package com.dratetia.smileprintauto

import android.content.SharedPreferences
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

class LegacyGalleryImageCallback(
    private val selectedImageBitmap: MutableState<Bitmap?>,
    private val sharedPrefs: SharedPreferences
) : Function1<Bitmap, Unit> {

    override fun invoke(bitmap: Bitmap) {
        selectedImageBitmap.value = bitmap
        saveTestImage(sharedPrefs, bitmap)
    }

}
