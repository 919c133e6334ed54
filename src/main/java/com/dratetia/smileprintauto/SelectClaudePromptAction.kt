/*
 * Makes one template the active Claude prompt: it records the template's id in the AI settings,
 * saves them, closes the selection dialog and shows a toast with the template's name.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings
import com.dratetia.smileprintauto.ai.ClaudePromptTemplate

internal class SelectClaudePromptAction(
    private val prompt: ClaudePromptTemplate,
    private val aiManager: AIManager,
    private val context: Context,
    private val aiSettings: MutableState<AISettings>,
    private val showPromptSelectionDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // The state is replaced first so that the save below stores the settings with the new id.
        aiSettings.value = aiSettings.value.copy(claudePromptId = prompt.id)
        aiManager.saveAISettings(aiSettings.value)
        showPromptSelectionDialog.value = false
        Toast.makeText(context, "${prompt.name} 선택됨", Toast.LENGTH_SHORT).show()
    }
}
