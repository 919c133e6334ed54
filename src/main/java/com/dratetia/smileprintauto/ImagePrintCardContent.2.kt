/*
 * Renders the body of a settings card: a checkbox turns thermal printer optimization on or off
 * and, only while it is on, shows sliders for gamma correction and contrast enhancement. All three
 * values live in MutableState objects passed to the constructor, so the caller owns them and can
 * read them elsewhere. Reading .value during composition makes this UI recompose whenever a value
 * changes, and each control writes straight back to its state. The class is called like a function
 * from inside a card's ColumnScope.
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

private class ImagePrintCardContent(
    val enableThermalOptimization: MutableState<Boolean>,
    val gammaCorrection: MutableState<Float>,
    val contrastEnhancement: MutableState<Float>) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives the text column all width the checkbox does not use, which keeps
                // the checkbox at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "🔥 감열 프린터 최적화",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = "감마 보정 및 콘트라스트 강화",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp
                    )
                }
                // The checkbox shows enableThermalOptimization and writes the new value straight
                // back to it, which recomposes this block and shows or hides the sliders below.
                Checkbox(
                    checked = enableThermalOptimization.value,
                    onCheckedChange = remember { { checked: Boolean -> enableThermalOptimization.value = checked } },
                    modifier = Modifier.scale(0.9f)
                )
            }
            // 설정값 조정 (활성화된 경우만)
            if (enableThermalOptimization.value) {
                // This block is composed only while optimization is enabled; when it is off the
                // sliders disappear but gammaCorrection and contrastEnhancement keep their last
                // values.
                Spacer(modifier = Modifier.height(8.dp))
                // 감마 보정 슬라이더
                Column {
                    Text(
                        text = "감마 보정: ${String.format("%.2f", gammaCorrection.value)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 11.sp
                    )
                    // Steps counts the stops between the two ends: 17 stops over 0.3..1.2 give 18
                    // intervals of 0.9 / 18 = 0.05, so the slider snaps to 0.30, 0.35 and so on up
                    // to 1.20.
                    Slider(
                        value = gammaCorrection.value,
                        onValueChange = remember { { value: Float -> gammaCorrection.value = value } },
                        modifier = Modifier.fillMaxWidth(),
                        valueRange = 0.3f..1.2f,
                        steps = 17 // 0.05 간격
                    )
                    Text(
                        text = "0.3 (어둡게) ← → 1.2 (밝게)",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 9.sp
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // 콘트라스트 슬라이더
                    Text(
                        text = "콘트라스트 강화: ${String.format("%.2f", contrastEnhancement.value)}배",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 11.sp
                    )
                    // With 16 stops, 0.8..2.5 splits into 17 intervals of 1.7 / 17 = 0.1, so
                    // values snap to 0.8, 0.9 and so on up to 2.5.
                    Slider(
                        value = contrastEnhancement.value,
                        onValueChange = remember { { value: Float -> contrastEnhancement.value = value } },
                        modifier = Modifier.fillMaxWidth(),
                        valueRange = 0.8f..2.5f, // 0.8~2.5 범위
                        steps = 16 // 0.1 간격
                    )
                    Text(
                        text = "0.8배 (부드럽게) ← → 2.5배 (강하게)",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 9.sp
                    )
                }
            }
        }
    }

}
