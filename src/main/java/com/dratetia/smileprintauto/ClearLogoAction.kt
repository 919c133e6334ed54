/*
 * Clears the logo from both Compose state and SharedPreferences, then turns on service-name
 * editing.
 */
package com.dratetia.smileprintauto

import android.content.SharedPreferences
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

internal class ClearLogoAction(val sharedPrefs: SharedPreferences, val logoImage: MutableState<Bitmap?>, val isEditingServiceName: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        logoImage.value = null
        // apply() persists the removal asynchronously, without blocking the UI thread.
        sharedPrefs.edit().remove("logo_image").apply()
        // 서비스명 편집 모드로 즉시 전환
        isEditingServiceName.value = true
    }
}
