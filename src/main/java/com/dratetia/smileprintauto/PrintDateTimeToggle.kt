/*
 * Handles the date-time switch by updating Compose state first, so recomposition follows at once,
 * then saving the value under "print_datetime".
 */
package com.dratetia.smileprintauto

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal class PrintDateTimeToggle(val sharedPrefs: SharedPreferences, val printDateTime: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        printDateTime.value = checked
        sharedPrefs.edit().putBoolean("print_datetime", checked).apply()
    }
}
