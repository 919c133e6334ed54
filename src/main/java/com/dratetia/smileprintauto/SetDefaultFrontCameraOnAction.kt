/*
 * Counterpart of SetDefaultFrontCameraOffAction. It sets default_front_camera to true in Compose
 * state and persists it with an asynchronous apply().
 */
package com.dratetia.smileprintauto

internal class SetDefaultFrontCameraOnAction(
    private val sharedPrefs: android.content.SharedPreferences,
    private val defaultFrontCamera: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        defaultFrontCamera.value = true
        sharedPrefs.edit().putBoolean("default_front_camera", true).apply()
    }
}
