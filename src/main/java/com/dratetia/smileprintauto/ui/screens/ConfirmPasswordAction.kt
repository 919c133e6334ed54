package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState


class ConfirmPasswordAction(
    private val context: Context,
    private val passwordInputState: MutableState<String>,
    private val showPasswordDialogState: MutableState<Boolean>,
    private val passwordErrorState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (passwordInputState.value == "1234") {
            showPasswordDialogState.value = false
            passwordInputState.value = ""
            passwordErrorState.value = false
            val intent = Intent().setClassName(context, "com.dratetia.smileprintauto.AdminActivity")
            context.startActivity(intent)
        } else {
            passwordErrorState.value = true
        }
    }
}
