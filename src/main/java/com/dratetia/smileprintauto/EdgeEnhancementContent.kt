/*
 * Renders the edge enhancement settings: a labelled checkbox bound to a caller-owned boolean state
 * and, only while that box is checked, a slider bound to a float strength state. Each control
 * writes user changes straight back into the MutableState it was given, so the caller reads
 * current choices from those objects and recomposition follows from the writes.
 */
package com.dratetia.smileprintauto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun EdgeEnhancementContent(
    enableEdgeEnhancement: MutableState<Boolean>,
    edgeStrength: MutableState<Float>
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label column the row's leftover width, which keeps the checkbox
            // pinned to the right edge.
            Column(Modifier.weight(1f)) {
                Text("🔪 엣지 강화 (Unsharp Mask)", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
                Text("텍스트와 선 선명도 향상", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp, style = MaterialTheme.typography.bodySmall)
            }
            Checkbox(
                checked = enableEdgeEnhancement.value,
                onCheckedChange = { enableEdgeEnhancement.value = it },
                modifier = Modifier.scale(0.9f)
            )
        }
        // Hiding the slider does not reset edgeStrength; the last value stays in the caller's
        // state and reappears when the box is checked again.
        if (enableEdgeEnhancement.value) {
            Spacer(Modifier.height(8.dp))
            Column {
                // Shows one decimal place, so a stop such as 0.75 appears rounded rather than
                // exact.
                Text("엣지 강화 강도: ${"%.1f".format(edgeStrength.value)}", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, style = MaterialTheme.typography.bodySmall)
                // steps = 9 places nine stops between the ends, giving eleven selectable values
                // 0.25 apart: 0.5, 0.75, 1.0 and so on up to 3.0.
                Slider(
                    value = edgeStrength.value,
                    onValueChange = { edgeStrength.value = it },
                    valueRange = 0.5f..3.0f,
                    steps = 9,
                    modifier = Modifier.fillMaxWidth()
                )
                Text("0.5 (부드럽게) ← → 3.0 (매우 선명하게)", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 9.sp, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
