/*
 * Draws one settings row: a two-line label (a title and a smaller grey subtitle) on the left and a
 * checkbox on the right. The checkbox is checked according to the shared MutableState held by the
 * class. That same state object is handed to an AdaptiveThresholdToggle, which serves as the
 * checkbox's change callback. Content is an extension on ColumnScope, so it can only be called
 * inside a Column.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AdaptiveThresholdRowContent(private val enableAdaptiveThreshold: MutableState<Boolean>) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A weight of 1f gives the label all width the checkbox does not use, so long text
            // wraps instead of pushing the checkbox off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "🎯 적응형 임계값 이진화",
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = "지역별 최적 임계값 적용",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp
                )
            }
            // Reading through the delegate during composition makes the row recompose when the
            // state changes; the local shadows the field, hence the qualified this.
            val enableAdaptiveThreshold by this@AdaptiveThresholdRowContent.enableAdaptiveThreshold
            Checkbox(
                checked = enableAdaptiveThreshold,
                onCheckedChange = remember { AdaptiveThresholdToggle(
                    this@AdaptiveThresholdRowContent.enableAdaptiveThreshold
                ) },
                modifier = Modifier.scale(0.9f)
            )
        }
    }
}
