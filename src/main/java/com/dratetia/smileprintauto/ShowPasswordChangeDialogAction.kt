/*
 * Click callback that raises the flag showing the password change dialog. It never lowers the
 * flag.
 */
package com.dratetia.smileprintauto

internal class ShowPasswordChangeDialogAction(
    private val showPasswordChangeDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        showPasswordChangeDialog.value = true
    }
}
