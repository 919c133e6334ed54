/*
 * Writes the video switch value to state and then to the "show_system_camera_video" preference,
 * state first so the UI reacts immediately.
 */
package com.dratetia.smileprintauto

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal class ShowSystemCameraVideoToggle(val sharedPrefs: SharedPreferences, val showSystemCameraVideo: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        showSystemCameraVideo.value = checked
        sharedPrefs.edit().putBoolean("show_system_camera_video", checked).apply()
    }
}
