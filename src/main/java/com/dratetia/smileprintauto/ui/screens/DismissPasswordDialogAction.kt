/*
 * Closes the password dialog and discards both the typed text and any error flag, so the next
 * opening starts empty.
 */
package com.dratetia.smileprintauto.ui.screens

import androidx.compose.runtime.MutableState

class DismissPasswordDialogAction(
    private val showPasswordDialogState: MutableState<Boolean>,
    private val passwordInputState: MutableState<String>,
    private val passwordErrorState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPasswordDialogState.value = false
        passwordInputState.value = ""
        passwordErrorState.value = false
    }
}
