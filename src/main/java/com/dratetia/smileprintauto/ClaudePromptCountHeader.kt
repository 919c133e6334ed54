/*
 * Renders a composable header whose title shows how many prompt templates the held list contains,
 * using the theme's primary color and titleMedium typography.
 */
package com.dratetia.smileprintauto

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dratetia.smileprintauto.ai.ClaudePromptTemplate

class ClaudePromptCountHeader(
    private val claudePrompts: List<ClaudePromptTemplate>
) {
    @Composable
    operator fun invoke(it: LazyItemScope) {
        Text(
            text = "Claude 프롬프트 (${claudePrompts.size}개)",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
