/*
 * Resets the chosen image: clears both the bitmap and Uri states, drops the saved preference
 * entry, then shows a short toast.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class ClearSelectedImageAction(
    private val sharedPrefs: SharedPreferences,
    private val context: Context,
    private val selectedImageBitmap: MutableState<Bitmap?>,
    private val selectedImageUri: MutableState<Uri?>,
) : () -> Unit {
    override fun invoke() {
                                                                selectedImageBitmap.value = null
                                                                selectedImageUri.value = null
                                                                // apply updates the in-memory prefs at once and
                                                                // writes to disk in the background, so later reads
                                                                // miss the key without blocking the UI thread.
                                                                sharedPrefs.edit().remove("admin_test_image").apply()
                                                                Toast.makeText(context, "이미지가 초기화되었습니다", Toast.LENGTH_SHORT).show()
                                                            }
}
