package com.dratetia.smileprintauto

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal class ShowSystemCameraToggle(val sharedPrefs: SharedPreferences, val showSystemCamera: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        showSystemCamera.value = it
        // Stored as "show_system_camera" so the choice survives restart; apply writes
        // asynchronously.
        sharedPrefs.edit().putBoolean("show_system_camera", it).apply()
    }
}
