/*
 * Dismiss callback that hides the dialog by setting the held visibility state to false.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

class PromptListDismissListener(
    private val showPromptListDialogState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showPromptListDialogState.value = false
    }
}
