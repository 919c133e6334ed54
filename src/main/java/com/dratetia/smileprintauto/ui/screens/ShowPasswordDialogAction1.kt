/*
 * A no-argument callback that opens the password dialog by setting its shared visibility state.
 */
package com.dratetia.smileprintauto.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowPasswordDialogAction1(
    private val showPasswordDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showPasswordDialog.value = true
    }
}
