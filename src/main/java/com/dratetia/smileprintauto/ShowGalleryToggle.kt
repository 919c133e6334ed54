/*
 * Updates the gallery visibility state from the switch and stores the same Boolean under
 * "show_gallery" so it survives restarts.
 */
package com.dratetia.smileprintauto

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal class ShowGalleryToggle(val sharedPrefs: SharedPreferences, val showGallery: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        showGallery.value = checked
        sharedPrefs.edit().putBoolean("show_gallery", checked).apply()
    }
}
