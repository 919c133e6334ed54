/*
 * Closes the prompt selection dialog by clearing its visibility flag, nothing else.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class HidePromptSelectionAction(
    private val showPromptSelectionDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showPromptSelectionDialog.value = false
    }
}
