/*
 * Handles the auto-density switch. It updates the Compose state, saves the choice under
 * "auto_density_adjustment" and shows a short toast naming the new mode.
 */
package com.dratetia.smileprintauto.ui

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal class AutoDensityToggleAction(
    private val sharedPrefs: SharedPreferences,
    private val context: Context,
    private val autoDensityAdjustment: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // The state is set first so the UI reacts at once. apply() then writes the preference
        // asynchronously and does not block the calling thread.
        autoDensityAdjustment.value = checked
        sharedPrefs.edit()
            .putBoolean("auto_density_adjustment", checked)
            .apply()

        Toast.makeText(
            context,
            if (checked) "자동 농도 조정이 활성화되었습니다" else "수동 농도 모드로 전환되었습니다",
            Toast.LENGTH_SHORT
        ).show()
    }
}
