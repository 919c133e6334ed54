/*
 * Sets the preview flag from the checked value and persists it to "show_preview" through an
 * asynchronous apply(), so nothing waits on disk.
 */
package com.dratetia.smileprintauto

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal class ShowPreviewToggle(val sharedPrefs: SharedPreferences, val showPreview: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        showPreview.value = checked
        sharedPrefs.edit().putBoolean("show_preview", checked).apply()
    }
}
