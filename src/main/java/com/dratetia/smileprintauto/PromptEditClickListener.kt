/*
 * Click callback that records the chosen template, copies its user and system prompt texts into
 * editing state, and only then sets the dialog flag.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.ClaudePromptTemplate

class PromptEditClickListener(
    private val prompt: ClaudePromptTemplate,
    private val selectedPromptForEditState: MutableState<Any?>,
    private val editingPromptTextState: MutableState<String>,
    private val editingSystemPromptState: MutableState<String>,
    private val showPromptEditDialogState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        selectedPromptForEditState.value = prompt
        // Null prompt parts become empty strings, because the editing states hold non-null
        // Strings.
        editingPromptTextState.value = prompt.prompt.user ?: ""
        editingSystemPromptState.value = prompt.prompt.system ?: ""
        showPromptEditDialogState.value = true
    }
}
