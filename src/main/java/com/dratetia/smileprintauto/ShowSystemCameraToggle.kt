/*
 * Keeps the system-camera option in sync: the switch value goes into Compose state and is
 * persisted under "show_system_camera" in SharedPreferences.
 */
package com.dratetia.smileprintauto

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal class ShowSystemCameraToggle(val sharedPrefs: SharedPreferences, val showSystemCamera: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        showSystemCamera.value = checked
        sharedPrefs.edit().putBoolean("show_system_camera", checked).apply()
    }
}
