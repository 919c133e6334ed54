/*
 * Toggles whether the title is printed, updating Compose state and persisting the Boolean under
 * "title_print_enabled" with an asynchronous apply().
 */
package com.dratetia.smileprintauto

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal class TitlePrintEnabledToggle(val sharedPrefs: SharedPreferences, val titlePrintEnabled: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        titlePrintEnabled.value = checked
        sharedPrefs.edit().putBoolean("title_print_enabled", checked).apply()
    }
}
