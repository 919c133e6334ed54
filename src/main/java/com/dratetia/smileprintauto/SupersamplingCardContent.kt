/*
 * Renders the body of a settings card that turns supersampling on or off and, while it is on, sets
 * its factor. Both values live in MutableState objects that the caller passes in. The checkbox and
 * slider write straight into those states, and reading .value here makes this content recompose
 * when anything else changes them.
 */
package com.dratetia.smileprintauto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SupersamplingCardContent(
    private val enableSupersampling: MutableState<Boolean>,
    private val supersamplingFactor: MutableState<Float>
) {

    /**
     * Declared as a ColumnScope extension inside the class, so a caller needs the instance and a
     * ColumnScope receiver, for example with(card) { Content() } inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The RowScope weight gives this text column all the width the checkbox leaves,
                // which pushes the checkbox to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "🎯 슈퍼샘플링",
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    Text(
                        text = "고해상도 렌더링으로 선명도 향상",
                        style = MaterialTheme.typography.bodySmall,
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The remembered lambda keeps one callback instance across recompositions instead
                // of building a new one each time.
                Checkbox(
                    checked = enableSupersampling.value,
                    onCheckedChange = remember { { checked: Boolean -> enableSupersampling.value = checked } },
                    modifier = Modifier.scale(0.9f)
                )
            }

            // The factor controls are composed only while the toggle is on, but the factor state
            // keeps its value while hidden, so switching back on restores it.
            if (enableSupersampling.value) {
                Spacer(modifier = Modifier.height(8.dp))
                Column {
                    Text(
                        text = "슈퍼샘플링 배수: ${String.format("%.1f", supersamplingFactor.value)}배",
                        style = MaterialTheme.typography.bodySmall,
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.primary
                    )
                    // steps = 9 adds nine stops between the ends, giving 11 positions 0.25 apart
                    // (1.5, 1.75, 2.0 … 4.0); the label above rounds to one decimal, so 1.75 shows
                    // as 1.8.
                    Slider(
                        value = supersamplingFactor.value,
                        onValueChange = remember { { factor: Float -> supersamplingFactor.value = factor } },
                        valueRange = 1.5f..4.0f,
                        steps = 9,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Fixed caption naming the range ends; it does not follow valueRange if that
                    // changes.
                    Text(
                        text = "1.5배 (빠름) ← → 4.0배 (최고품질)",
                        style = MaterialTheme.typography.bodySmall,
                        fontSize = 9.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }

}
