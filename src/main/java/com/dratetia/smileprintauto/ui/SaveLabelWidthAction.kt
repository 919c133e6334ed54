/*
 * Parses the label-width text and saves it as an int under "bixolon_label_width", then shows the
 * saved pixel value in a toast.
 */
package com.dratetia.smileprintauto.ui

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal class SaveLabelWidthAction(
    private val sharedPrefs: SharedPreferences,
    private val context: Context,
    private val labelWidth: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Empty or non-numeric text such as "12a" falls back to 1200, so a value is always saved.
        // A negative string like "-5" still parses.
        val width = labelWidth.value.toIntOrNull() ?: 1200
        sharedPrefs.edit().putInt("bixolon_label_width", width).apply()
        Toast.makeText(
            context,
            "용지 너비가 저장되었습니다 (${width}px)",
            Toast.LENGTH_SHORT
        ).show()
    }
}
