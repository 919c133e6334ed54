/*
 * Acts as a (Boolean) -> Unit switch handler: it mirrors the chosen state into Compose state and
 * SharedPreferences, then starts or stops IppServerService.
 */
package com.dratetia.smileprintauto.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ipp.IppServerService

class IppServerToggleHandler(
    private val prefs: SharedPreferences,
    private val context: Context,
    private val isServerEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        isServerEnabled.value = enabled
        // Saved before the service call, so the stored flag reflects the request even if start or
        // stop throws.
        prefs.edit().putBoolean("ipp_server_enabled", enabled).apply()
        if (enabled) {
            IppServerService.start(context)
        } else {
            IppServerService.stop(context)
        }
    }
}
