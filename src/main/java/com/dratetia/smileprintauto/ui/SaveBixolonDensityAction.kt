/*
 * Saves the manually chosen density under "bixolon_density" and confirms it with a toast. When
 * auto density is on, it does nothing.
 */
package com.dratetia.smileprintauto.ui

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal class SaveBixolonDensityAction(
    private val sharedPrefs: SharedPreferences,
    private val context: Context,
    private val autoDensityAdjustment: MutableState<Boolean>,
    private val bixolonDensity: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // In auto mode the stored value stays as it is and no toast is shown, in line with the
        // slider ignoring input.
        if (!autoDensityAdjustment.value) {
            sharedPrefs.edit()
                .putInt("bixolon_density", bixolonDensity.value)
                .apply()
            // The toast reads the state again, so it shows the value that was just written.
            Toast.makeText(
                context,
                "농도가 ${bixolonDensity.value}로 설정되었습니다",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
