/*
 * Turns the default-front-camera flag off in both Compose state and SharedPreferences, keeping
 * them in step. SetDefaultFrontCameraOnAction is its counterpart.
 */
package com.dratetia.smileprintauto

internal class SetDefaultFrontCameraOffAction(
    private val sharedPrefs: android.content.SharedPreferences,
    private val defaultFrontCamera: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        defaultFrontCamera.value = false
        sharedPrefs.edit().putBoolean("default_front_camera", false).apply()
    }
}
