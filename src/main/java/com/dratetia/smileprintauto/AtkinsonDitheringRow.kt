/*
 * Draws one settings row: a two-line label on the left and a checkbox on the right, bound to a
 * Boolean state the caller owns. The checkbox reads that state on each recomposition and writes it
 * back when tapped, so any other code holding the same state sees the change.
 */
package com.dratetia.smileprintauto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AtkinsonDitheringRow(
    private val enableAtkinsonDithering: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the label column all the width the checkbox leaves, so with
            // SpaceBetween the checkbox sits at the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "🎨 Atkinson 디더링",
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                )
                // The second line is a smaller, muted description under the title.
                Text(
                    text = "텍스트 선명도 유지하는 디더링",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Checkbox(
                checked = enableAtkinsonDithering.value,
                onCheckedChange = remember<(Boolean) -> Unit> { { enableAtkinsonDithering.value = it } },
                modifier = Modifier.scale(0.9f),
            )
        }
    }
}
