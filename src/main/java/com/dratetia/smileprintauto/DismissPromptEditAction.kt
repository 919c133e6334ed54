/*
 * Closes the prompt edit dialog without saving and clears the selected template and both editing
 * texts, the same reset the save action ends with.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class DismissPromptEditAction(
    private val showPromptEditDialog: MutableState<Boolean>,
    private val selectedPromptForEdit: MutableState<Any?>,
    private val editingPromptText: MutableState<String>,
    private val editingSystemPrompt: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        showPromptEditDialog.value = false
        selectedPromptForEdit.value = null
        editingPromptText.value = ""
        editingSystemPrompt.value = ""
    }
}
