/*
 * Mirrors the gallery-save switch into Compose state and persists it as "show_gallery_save", where
 * apply() writes to disk asynchronously without blocking.
 */
package com.dratetia.smileprintauto

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal class ShowGallerySaveToggle(val sharedPrefs: SharedPreferences, val showGallerySave: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        showGallerySave.value = checked
        sharedPrefs.edit().putBoolean("show_gallery_save", checked).apply()
    }
}
