/*
 * Renders a Compose settings panel for OpenCV image processing options, driven entirely by
 * MutableState holders that the caller creates and passes in. The class keeps no state of its own:
 * every checkbox, slider and button writes straight into those holders, and because the composable
 * reads their values while composing, each write triggers recomposition of the panel. Three preset
 * buttons set several holders at once, each option row toggles a Boolean, and tuning controls
 * appear only while their option is on. Hidden values are kept rather than reset, so turning an
 * option back on restores its last setting.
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetia.smileprintauto.printer.OpenCVImageProcessor

/**
 * The ten holders are shared by reference with the caller, so changes made here are visible
 * wherever the same holders are read. The bilateral and edge-preserving flags have no tuning value
 * in this panel, only an on/off switch.
 */
internal class OpenCVSettingsContent(
    private val openCVNoiseReduction: MutableState<Boolean>,
    private val openCVNoiseStrength: MutableState<Float>,
    private val openCVSharpen: MutableState<Boolean>,
    private val openCVSharpenStrength: MutableState<Float>,
    private val openCVCLAHE: MutableState<Boolean>,
    private val openCVCLAHEClipLimit: MutableState<Double>,
    private val openCVMorphology: MutableState<Boolean>,
    private val openCVMorphologyType: MutableState<OpenCVImageProcessor.MorphType>,
    private val openCVBilateralFilter: MutableState<Boolean>,
    private val openCVEdgePreserving: MutableState<Boolean>,
) {
    /**
     * The operator modifier lets an instance be called like a function. Every control is rebuilt
     * from the current holder values on each recomposition, so no remembered state is needed here.
     */
    @Composable
    operator fun invoke(card: ColumnScope) {
        // Outer column adds 16dp of padding around the whole panel. The sections below stack top
        // to bottom in a fixed order.
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.padding(16.dp)
        ) {
            // OpenCV 처리 섹션
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // SpaceBetween in the enclosing row keeps this title at the left edge and pushes
                // the smaller subtitle to the right edge.
                Text(
                    text = "🔬 OpenCV 처리 세부 설정",
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.titleSmall
                )

                Text(
                    text = "고급 영상처리 알고리즘",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 빠른 설정 버튼들
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each preset has weight 1f, so the three buttons split the row width equally
                // after the two 8dp gaps. This preset is the only one that also sets numeric
                // values. Noise strength 3.0 lands exactly on a slider step (1.0 + 4 × 0.5), and
                // clip limit 2.0 lands on a CLAHE step (1.0 + 10 × 0.1). Sharpen strength and
                // morphology type are left as they were.
                OutlinedButton(
                    onClick = {
                        openCVNoiseReduction.value = true
                        openCVNoiseStrength.value = 3.0f
                        openCVSharpen.value = false
                        openCVCLAHE.value = true
                        openCVCLAHEClipLimit.value = 2.0
                        openCVMorphology.value = false
                        openCVBilateralFilter.value = false
                        openCVEdgePreserving.value = false
                    },
                    modifier = Modifier.weight(1f),
                    content = { Text("표준 일반 문서", fontSize = 11.sp) }
                )

                // Turns all six options on but changes no numeric value or morphology type, so the
                // result depends on earlier choices. For example, after pressing the first preset,
                // noise strength stays 3.0 here.
                OutlinedButton(
                    onClick = {
                        openCVNoiseReduction.value = true
                        openCVSharpen.value = true
                        openCVCLAHE.value = true
                        openCVMorphology.value = true
                        openCVBilateralFilter.value = true
                        openCVEdgePreserving.value = true
                    },
                    modifier = Modifier.weight(1f),
                    content = { Text("표준 의료 문서", fontSize = 11.sp) }
                )

                // Enables noise reduction, sharpening, bilateral and edge-preserving filtering,
                // and disables CLAHE and morphology. Like the second preset, it leaves every
                // strength, the clip limit and the morphology type unchanged.
                OutlinedButton(
                    onClick = {
                        openCVNoiseReduction.value = true
                        openCVSharpen.value = true
                        openCVCLAHE.value = false
                        openCVMorphology.value = false
                        openCVBilateralFilter.value = true
                        openCVEdgePreserving.value = true
                    },
                    modifier = Modifier.weight(1f),
                    content = { Text("표준 증명서", fontSize = 11.sp) }
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // spacedBy(8dp) inserts a gap between each pair of emitted children. When a parameter
            // block is hidden it emits nothing, so no extra gap appears in its place.
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
            ) {
                // 1. 노이즈 제거
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "🔇 노이즈 제거",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // scale(0.9f) only shrinks the drawing. The checkbox keeps its full layout
                    // size and touch area, which keeps the rows the same height.
                    Checkbox(
                        checked = openCVNoiseReduction.value,
                        onCheckedChange = { openCVNoiseReduction.value = it },
                        modifier = Modifier.scale(0.9f)
                    )
                }

                // Reading the Boolean here subscribes this block to it. Unchecking removes the
                // slider from the UI, but openCVNoiseStrength keeps its value.
                if (openCVNoiseReduction.value) {
                    Column(
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // String.format without an explicit locale uses the device default, so the
                        // decimal separator may appear as a comma. One decimal is enough because
                        // every slider position is a multiple of 0.5.
                        Text(
                            text = "노이즈 제거 강도: ${
                                String.format(
                                    "%.1f",
                                    openCVNoiseStrength.value
                                )
                            }",
                            color = MaterialTheme.colorScheme.tertiary,
                            fontSize = 11.sp,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // steps counts the positions between the two ends. So 17 steps give 19
                        // stops across 1.0..10.0, spaced 9 / 18 = 0.5 apart: 1.0, 1.5, 2.0 … 10.0.
                        Slider(
                            value = openCVNoiseStrength.value,
                            onValueChange = { openCVNoiseStrength.value = it },
                            valueRange = 1.0f..10.0f,
                            steps = 17,
                            modifier = Modifier.fillMaxWidth()
                        )
                        // Static caption naming the slider ends. It must be edited by hand if
                        // valueRange changes.
                        Text(
                            text = "1.0 (약함) ← → 10.0 (강함)",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 9.sp,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // 2. 선명도 향상
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "✨ 선명도 향상",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Checkbox(
                        checked = openCVSharpen.value,
                        onCheckedChange = { openCVSharpen.value = it },
                        modifier = Modifier.scale(0.9f)
                    )
                }
                // Same show-or-hide pattern as noise reduction. The sharpen strength survives
                // while its slider is hidden.
                if (openCVSharpen.value) {
                    Column(
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = "선명도 강도: ${String.format("%.1f", openCVSharpenStrength.value)}",
                            color = MaterialTheme.colorScheme.tertiary,
                            fontSize = 11.sp,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // 24 steps give 26 stops over 0.5..3.0, spaced 2.5 / 25 = 0.1 apart. No
                        // preset writes this value, so only this slider changes it.
                        Slider(
                            value = openCVSharpenStrength.value,
                            onValueChange = { openCVSharpenStrength.value = it },
                            valueRange = 0.5f..3.0f,
                            steps = 24,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Text(
                            text = "0.5 (약함) ← → 3.0 (강함)",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 9.sp,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // 3. CLAHE (적응 히스토그램 평활화)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "📊 CLAHE (적응 히스토그램)",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Checkbox(
                        checked = openCVCLAHE.value,
                        onCheckedChange = { openCVCLAHE.value = it },
                        modifier = Modifier.scale(0.9f)
                    )
                }
                // Hides the clip-limit controls when CLAHE is off. Both the third preset and the
                // checkbox can trigger this.
                if (openCVCLAHE.value) {
                    Column(
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // The clip limit lives in a Double holder, unlike the other strengths, but
                        // is shown with the same one-decimal format.
                        Text(
                            text = "클립 한계값: ${String.format("%.1f", openCVCLAHEClipLimit.value)}",
                            color = MaterialTheme.colorScheme.tertiary,
                            fontSize = 11.sp,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Slider only works with Float, so the Double is narrowed for display and
                        // widened back on each change. A stop such as 2.3f is stored as the
                        // nearest Double to that float, about 2.2999999523, which "%.1f" still
                        // prints as 2.3. The 29 steps give 31 stops over 1.0..4.0, spaced 0.1
                        // apart.
                        Slider(
                            value = openCVCLAHEClipLimit.value.toFloat(),
                            onValueChange = { openCVCLAHEClipLimit.value = it.toDouble() },
                            valueRange = 1.0f..4.0f,
                            steps = 29,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Text(
                            text = "1.0 (약함) ← → 4.0 (강함)",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 9.sp,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // 4. 모폴로지 연산
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "🔘 모폴로지 연산",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Checkbox(
                        checked = openCVMorphology.value,
                        onCheckedChange = { openCVMorphology.value = it },
                        modifier = Modifier.scale(0.9f)
                    )
                }
                // While morphology is off, the type selector is hidden, but openCVMorphologyType
                // keeps its last choice.
                if (openCVMorphology.value) {
                    Column(
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // Shows the enum value's string form, not the Korean button label used
                        // below.
                        Text(
                            text = "연산 타입: ${openCVMorphologyType.value}",
                            color = MaterialTheme.colorScheme.tertiary,
                            fontSize = 11.sp,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // values() yields the constants in declaration order, so the buttons
                            // appear in that order. Each button has weight 1f, so they share the
                            // width equally after the 4dp gaps. A click stores that constant, and
                            // the next recomposition moves the highlight to it.
                            OpenCVImageProcessor.MorphType.values().forEach { type ->
                                OutlinedButton(
                                    onClick = { openCVMorphologyType.value = type },
                                    modifier = Modifier.weight(1f),
                                    colors = ButtonDefaults.outlinedButtonColors(
                                        containerColor = if (openCVMorphologyType.value == type) {
                                            // The selected type gets the tertiary color at 20%
                                            // alpha as its fill. All other buttons stay
                                            // transparent, so only the fill marks the current
                                            // choice.
                                            MaterialTheme.colorScheme.tertiary.copy(alpha = 0.2f)
                                        } else Color.Transparent
                                    ),
                                    content = {
                                        Text(
                                            text = when (type) {
                                                // This when is used as an expression over an enum,
                                                // so it must cover every constant. Adding a
                                                // MorphType constant stops compilation until a label
                                                // is added here.
                                                OpenCVImageProcessor.MorphType.OPEN -> "열기"

                                                OpenCVImageProcessor.MorphType.CLOSE -> "닫기"
                                                OpenCVImageProcessor.MorphType.TOPHAT -> "탑햇"
                                                OpenCVImageProcessor.MorphType.BLACKHAT -> "블랙햇"
                                                OpenCVImageProcessor.MorphType.GRADIENT -> "기울기"
                                            },
                                            fontSize = 10.sp
                                        )
                                    }
                                )
                            }
                        }
                    }
                }

                // 5. 양방향 필터
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Bilateral filtering exposes only this on/off switch. Any strength it uses is
                    // not set from this panel.
                    Text(
                        text = "🔄 양방향 필터",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Checkbox(
                        checked = openCVBilateralFilter.value,
                        onCheckedChange = { openCVBilateralFilter.value = it },
                        modifier = Modifier.scale(0.9f)
                    )
                }

                // 6. 엣지 보존 필터
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "🎯 엣지 보존 필터",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Last option row. Like bilateral filtering, it writes only its Boolean holder
                    // and has no parameter block beneath it.
                    Checkbox(
                        checked = openCVEdgePreserving.value,
                        onCheckedChange = { openCVEdgePreserving.value = it },
                        modifier = Modifier.scale(0.9f)
                    )
                }
            }
        }
    }
}
