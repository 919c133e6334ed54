/*
 * Lays out the card body for one prompt template, fixed at construction. The first row shows the
 * name in bold beside an enabled or disabled label. The category name follows with its category
 * value in parentheses, then a preview of the user prompt if one exists. invoke draws everything
 * inside its own padded Column, nested in the supplied ColumnScope.
 */
package com.dratetia.smileprintauto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratetia.smileprintauto.ai.ClaudePromptTemplate

class PromptCardContent(
    private val prompt: ClaudePromptTemplate
) {
    @Composable
    operator fun invoke(it: ColumnScope) {
        Column(
            modifier = Modifier.padding(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = prompt.name,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Both the label text and its color follow prompt.enabled: green when enabled,
                // gray otherwise.
                Text(
                    text = if (prompt.enabled) "활성" else "비활성",
                    color = if (prompt.enabled) Color.Green else Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Built by string concatenation, so a name X with category Y reads "X (Y)".
            Text(
                text = prompt.categoryName + " (" + prompt.category + ")",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )

            // Preview of the user prompt, shortened to 100 characters
            prompt.prompt.user?.let { promptText ->
                val displayText = if (promptText.length > 100) {
                    // A 150-character prompt becomes its first 100 characters plus "...", 103 in
                    // all, while one of exactly 100 characters is shown unchanged.
                    promptText.take(100) + "..."
                } else {
                    promptText
                }

                // Nothing is drawn when the user prompt is null, because the let block is skipped.
                Text(
                    text = displayText,
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
