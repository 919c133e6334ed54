/*
 * Stores each edit of the password field and clears the error flag, so a wrong-password message
 * disappears as soon as typing resumes.
 */
package com.dratetia.smileprintauto.ui.screens

import androidx.compose.runtime.MutableState

class PasswordInputChangeAction(
    private val passwordInputState: MutableState<String>,
    private val passwordErrorState: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(text: String) {
        passwordInputState.value = text
        passwordErrorState.value = false
    }
}
