/*
 * Writes each edit of the user prompt text into the shared editing state.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

internal class PromptTextChange(
    private val editingPromptText: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        editingPromptText.value = text
    }
}
