/*
 * Checks the admin password typed into the dialog against the one stored in the AppSettings
 * preferences. A match closes and clears the dialog and opens AdminActivity; a mismatch only
 * raises the error flag, so the dialog stays open with the typed input kept.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import com.dratetia.smileprintauto.AdminActivity

class ConfirmPasswordAction(
    private val context: Context,
    private val passwordInputState: MutableState<String>,
    private val showPasswordDialogState: MutableState<Boolean>,
    private val passwordErrorState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Falls back to a built-in default when no admin password has been stored.
        val savedPassword = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
            .getString("admin_password", "1234") ?: "1234"
        if (passwordInputState.value == savedPassword) {
            showPasswordDialogState.value = false
            passwordInputState.value = ""
            passwordErrorState.value = false
            val intent = Intent(context, AdminActivity::class.java)
            context.startActivity(intent)
        } else {
            passwordErrorState.value = true
        }
    }
}
