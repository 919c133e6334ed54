/*
 * Sets the enabled flag of the template being edited by storing a copy, which the save action
 * later builds its update from.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.ClaudePromptTemplate

internal class PromptEnabledToggle(
    private val selectedPromptForEdit: MutableState<Any?>
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        val current = selectedPromptForEdit.value
        // Null or a non-template value is left as is.
        selectedPromptForEdit.value = if (current is ClaudePromptTemplate) current.copy(enabled = checked) else current
    }
}
