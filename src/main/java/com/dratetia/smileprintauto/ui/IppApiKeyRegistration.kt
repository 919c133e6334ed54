/*
 * Registers an API key for the entered location and admin email through IppStyleApiClient off the
 * main thread, then saves the returned key to SharedPreferences and updates the caller's Compose
 * state. The MutableState holders are shared with the caller, so writes here show up in its UI.
 * isRegistering is only cleared here, never set, so the caller sets it before calling register.
 */
package com.dratetia.smileprintauto.ui

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ipp.api.IppStyleApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IppApiKeyRegistration(
    private val location: MutableState<String>,
    private val adminEmail: MutableState<String>,
    private val isRegistering: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val savedKey: MutableState<String>
) {
    suspend fun register() {
        Log.d("IppApiKey", "키 등록 시작: location=${location.value}, email=${adminEmail.value}")

        // Only the client call runs on the IO dispatcher; the code after withContext resumes on
        // the caller's dispatcher, where the Toasts and state writes happen.
        val result = withContext(Dispatchers.IO) {
            IppStyleApiClient(context).registerKey(
                location.value,
                adminEmail.value
            )
        }

        // Cleared before the result is examined, so the busy flag resets on both success and
        // failure results.
        isRegistering.value = false

        result.onSuccess { response ->
            Log.d("IppApiKey", "키 등록 성공")
            // apply writes in the background; savedKey takes the key from the response directly
            // rather than reading it back.
            prefs.edit()
                .putString("ipp_api_key", response.api_key)
                .putString("ipp_location", location.value)
                .putString("ipp_admin_email", adminEmail.value)
                .apply()
            savedKey.value = response.api_key
            Toast.makeText(context, "API 키 등록 완료", Toast.LENGTH_SHORT).show()
        }

        result.onFailure { e ->
            Log.e("IppApiKey", "키 등록 실패: ${e.message}", e)
            Toast.makeText(context, "등록 실패: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
