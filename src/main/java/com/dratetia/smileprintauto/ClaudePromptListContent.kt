/*
 * Adds the Claude prompt list to a lazy column: a header row with the count of enabled prompts
 * over the total, then one card per template. Clicking a card copies that template and its user
 * and system text into shared mutable states and raises the edit-dialog flag. The edit actions in
 * this package (toggle, text changes, save, dismiss) then read and reset those same states.
 */
package com.dratetia.smileprintauto

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetia.smileprintauto.ai.ClaudePromptTemplate

/**
 * Implements Function1 so an instance can stand in for a LazyListScope content lambda; the states
 * belong to the caller and are only written here, never read.
 */
internal class ClaudePromptListContent(
    private val claudePrompts: List<ClaudePromptTemplate>,
    private val selectedPromptForEdit: MutableState<Any?>,
    private val editingPromptText: MutableState<String>,
    private val editingSystemPrompt: MutableState<String>,
    private val showPromptEditDialog: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // Header
        lazyColumn.item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With three templates of which two are enabled, the title ends with (선택: 2/3); an
                // empty list gives 0/0.
                Text(
                    text = "Claude 프롬프트 관리 (선택: ${claudePrompts.count { it.enabled }}/${claudePrompts.size})",
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    text = "클릭하여 편집, 체크박스로 선택/해제",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        lazyColumn.items(claudePrompts) { prompt ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { 
                        // The editing fields are filled from the clicked template before the
                        // dialog flag is set, so the dialog opens on that template's current user
                        // and system text rather than on stale values.
                        selectedPromptForEdit.value = prompt
                        editingPromptText.value = prompt.prompt.user
                        editingSystemPrompt.value = prompt.prompt.system
                        showPromptEditDialog.value = true
                    },
                colors = CardDefaults.cardColors(
                    containerColor = if (prompt.enabled) {
                        // Enabled templates get the secondary container color and disabled ones
                        // surface variant, matching the symbol in the card text.
                        MaterialTheme.colorScheme.secondaryContainer
                    } else { 
                        MaterialTheme.colorScheme.surfaceVariant
                    }
                )
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "${if (prompt.enabled) "☑️" else "☐"} ${prompt.name} (우선순위: ${prompt.priority})",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f)
                    )
                    Text (
                        text = "> ",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}
