/*
 * Draws one settings row for the Lanczos downsampling option: a label column with a title and a
 * smaller subtitle on the left, and a slightly shrunk checkbox on the right. The checkbox is bound
 * to a shared Boolean state, so ticking it writes straight into that state and every other holder
 * sees the change.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LanczosOption(private val enableLanczosDownsampling: MutableState<Boolean>) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the label column all the width the checkbox leaves, which pushes the
            // checkbox to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "🔄 Lanczos 다운샘플링",
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = "고품질 리사이징 알고리즘",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp
                )
            }
            // Scale 0.9 changes only the drawn size; the checked value is read again from the
            // state on every recomposition.
            Checkbox(
                checked = enableLanczosDownsampling.value,
                onCheckedChange = { enableLanczosDownsampling.value = it },
                modifier = Modifier.scale(0.9f)
            )
        }
    }
}
