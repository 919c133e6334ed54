/*
 * Persists the edit dialog's changes: it builds a copy of the selected template carrying the
 * edited system and user text and passes it to the AI manager. It then closes the dialog and
 * clears the editing state.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.ClaudePromptTemplate

internal class SavePromptEditAction(
    private val aiManager: AIManager,
    private val context: Context,
    private val selectedPromptForEdit: MutableState<Any?>,
    private val editingSystemPrompt: MutableState<String>,
    private val editingPromptText: MutableState<String>,
    private val showPromptEditDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        (selectedPromptForEdit.value as? ClaudePromptTemplate)?.let { prompt ->
            val updatedPrompt = prompt.copy(
                prompt = prompt.prompt.copy(
                    editingSystemPrompt.value,
                    editingPromptText.value
                )
            )
            // A success toast appears only when the update returns true; a false result shows
            // nothing, and the dialog is closed either way.
            if (aiManager.updateClaudePrompt(prompt.id, updatedPrompt)) {
                Toast.makeText(context, "Claude 프롬프트 업데이트 성공", Toast.LENGTH_SHORT).show()
            }
        }
        showPromptEditDialog.value = false
        selectedPromptForEdit.value = null
        editingPromptText.value = ""
        editingSystemPrompt.value = ""
    }
}
