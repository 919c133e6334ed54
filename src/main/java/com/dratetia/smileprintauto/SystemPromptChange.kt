/*
 * Writes each edit of the system prompt text into the shared editing state.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class SystemPromptChange(
    private val editingSystemPrompt: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        editingSystemPrompt.value = text
    }
}
