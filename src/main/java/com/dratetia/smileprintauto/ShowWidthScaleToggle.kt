/*
 * Stores the width-scale switch in Compose state and in SharedPreferences as "show_width_scale",
 * with the preference write done asynchronously by apply().
 */
package com.dratetia.smileprintauto

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal class ShowWidthScaleToggle(val sharedPrefs: SharedPreferences, val showWidthScale: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        showWidthScale.value = checked
        sharedPrefs.edit().putBoolean("show_width_scale", checked).apply()
    }
}
