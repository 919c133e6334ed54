/*
 * Draws an advanced image-processing settings panel in Jetpack Compose, whose switches and sliders
 * read and write ten MutableState holders passed in by the caller. The class keeps no state of its
 * own. Every switch, slider and preset button assigns `.value` on those shared holders. The
 * composable reads the same values while drawing, so Compose redraws the panel whenever any of
 * them changes. Three preset buttons overwrite several holders at once, while each card controls
 * one option, and the factor and edge-strength sliders appear only while their feature is switched
 * on.
 */
package com.dratetia.smileprintauto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Arrangement.spacedBy
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DividerDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme.colorScheme
import androidx.compose.material3.MaterialTheme.typography
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight.Companion.Bold
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Holds references to the settings rather than copies, so every write made from this panel is seen
 * by any other code holding the same MutableState objects, and outside changes show up here on the
 * next recomposition.
 */
internal class AdvancedSettingsContent(
    private val enableSupersampling: MutableState<Boolean>,
    private val supersamplingFactor: MutableState<Float>,
    private val enableLanczosDownsampling: MutableState<Boolean>,
    private val enableAdaptiveThreshold: MutableState<Boolean>,
    private val enableAtkinsonDithering: MutableState<Boolean>,
    private val enableEdgeEnhancement: MutableState<Boolean>,
    private val enableThermalOptimization: MutableState<Boolean>,
    private val edgeStrength: MutableState<Float>,
    private val gammaCorrection: MutableState<Float>,
    private val contrastEnhancement: MutableState<Float>
) {
    /**
     * As an operator invoke, an instance is called like a composable function. It lays out a
     * header, the preset row and four titled groups of cards inside one column with 16 dp padding.
     */
    @Composable
    operator fun invoke(
        cardScope: ColumnScope
    ) {
        // Each local names the same MutableState object as the property it shadows, and none is
        // reassigned, so every `.value` write below still lands in the caller's state.
        var enableSupersampling = enableSupersampling
        var supersamplingFactor = supersamplingFactor
        var enableLanczosDownsampling = enableLanczosDownsampling
        var enableAdaptiveThreshold = enableAdaptiveThreshold
        var enableAtkinsonDithering = enableAtkinsonDithering
        var enableEdgeEnhancement = enableEdgeEnhancement
        var enableThermalOptimization = enableThermalOptimization
        var edgeStrength = edgeStrength
        var gammaCorrection = gammaCorrection
        var contrastEnhancement = contrastEnhancement

        Column(
            Modifier.padding(16.dp)
        ) {
            // SpaceBetween pins the title to the left edge and the small caption to the right edge
            // of the full-width row.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("🔧 고급 처리 세부 설정", style = typography.titleSmall, fontWeight = Bold, color = colorScheme.primary)
                Text("각 기능별 개별 제어", style = typography.bodySmall, fontSize = 10.sp, color = colorScheme.onSurfaceVariant)
            }

            Spacer(Modifier.height(8.dp))

            // Preset buttons that switch several processing options at once
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = spacedBy(8.dp)
            ) {
                // The first preset turns on every feature and sets the supersampling factor to 4
                // and edge strength to 2.5. Both values fall exactly on slider stops: 2 to 6 in
                // steps of 1, and 1.5 to 4.0 in steps of 0.5. A weight of 1 on each button splits
                // the row into three equal widths.
                OutlinedButton({
                    enableSupersampling.value = true
                    supersamplingFactor.value = 4.0f
                    enableLanczosDownsampling.value = true
                    enableAdaptiveThreshold.value = true
                    enableAtkinsonDithering.value = true
                    enableEdgeEnhancement.value = true
                    enableThermalOptimization.value = true
                    edgeStrength.value = 2.5f
                }, Modifier.weight(1.0f), content = { Text("청아") })

                // The second preset sets the same switches as the first, except that edge
                // enhancement is off. It leaves supersamplingFactor and edgeStrength at their
                // current values, so a factor picked earlier on the slider, say 6, stays at 6.
                OutlinedButton({
                    enableSupersampling.value = true
                    enableLanczosDownsampling.value = true
                    enableAdaptiveThreshold.value = true
                    enableAtkinsonDithering.value = true
                    enableEdgeEnhancement.value = false
                    enableThermalOptimization.value = true
                }, Modifier.weight(1.0f), content = { Text("균형") })

                // The third preset turns off every stage except thermal optimisation, which all
                // three presets switch on. None of the presets touch gammaCorrection or
                // contrastEnhancement, so those keep whatever the sliders last set.
                OutlinedButton({
                    enableSupersampling.value = false
                    enableLanczosDownsampling.value = false
                    enableAdaptiveThreshold.value = false
                    enableAtkinsonDithering.value = false
                    enableEdgeEnhancement.value = false
                    enableThermalOptimization.value = true
                }, Modifier.weight(1.0f), content = { Text("속도") })
            }

            Spacer(Modifier.height(12.dp))
            Text("📈 이미지 품질 향상", style = typography.bodyMedium, fontWeight = Bold, color = colorScheme.secondary)
            Spacer(Modifier.height(8.dp))

            // The supersampling card stacks its switch row and the optional factor slider with 8
            // dp gaps, so the slider appears under the switch rather than beside it.
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colorScheme.surface), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp), content = {
                Column(Modifier.padding(12.dp), verticalArrangement = spacedBy(8.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1.0f)) {
                            // Reading `.value` here subscribes this text to the state. The title
                            // is drawn in the primary colour while the feature is on and in the
                            // outline colour while it is off, and it changes as soon as a switch
                            // or preset flips it.
                            Text("🎯 수퍼샘플링 (추천)", style = typography.labelMedium, fontWeight = Bold, color = if (enableSupersampling.value) colorScheme.primary else colorScheme.outline)
                            // roundToInt turns the float factor into a whole multiplier for the
                            // subtitle, so 4.0 is shown as 4. When supersampling is off, the
                            // subtitle replaces the number with a fixed disabled label.
                            Text(if (enableSupersampling.value) "${supersamplingFactor.value.roundToInt()}배 확대 후 축소 (안티앨리어싱)" else "비활성화", style = typography.bodySmall, fontSize = 11.sp, color = colorScheme.outline)
                        }
                        Switch(checked = enableSupersampling.value, onCheckedChange = { enableSupersampling.value = it })
                    }
                    // The factor slider is composed only while supersampling is on. Hiding it does
                    // not clear supersamplingFactor, so the earlier factor comes back when the
                    // switch is turned on again.
                    if (enableSupersampling.value) {
                        Column(Modifier.padding(start = 8.dp), verticalArrangement = spacedBy(4.dp)) {
                            Text("배율: ${supersamplingFactor.value.roundToInt()}배", style = typography.labelSmall, color = colorScheme.onSurfaceVariant)
                            // A valueRange of 2 to 6 with steps = 3 gives five positions, 2, 3, 4,
                            // 5 and 6, because steps counts only the stops between the two ends.
                            Slider(value = supersamplingFactor.value, onValueChange = { supersamplingFactor.value = it }, valueRange = 2.0f..6.0f, steps = 3)
                        }
                    }
                }
                Unit
            })

            // The Lanczos card is a single switch with a fixed subtitle. Its title colour follows
            // the flag in the same way as the other cards.
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colorScheme.surface), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp), content = {
                Row(Modifier.padding(12.dp).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1.0f)) {
                        Text("🌊 Lanczos-3 다운샘플링", style = typography.labelMedium, fontWeight = Bold, color = if (enableLanczosDownsampling.value) colorScheme.primary else colorScheme.outline)
                        Text("고품질 이미지 축소 알고리즘", style = typography.bodySmall, fontSize = 11.sp, color = colorScheme.outline)
                    }
                    Switch(checked = enableLanczosDownsampling.value, onCheckedChange = { enableLanczosDownsampling.value = it })
                }
                Unit
            })

            Spacer(Modifier.height(12.dp))
            Text("⚫ 이진화 & 디더링", style = typography.bodyMedium, fontWeight = Bold, color = colorScheme.secondary)
            Spacer(Modifier.height(8.dp))

            // Adaptive thresholding and Atkinson dithering are separate booleans with separate
            // switches. The panel does not stop both from being on at once, and the first two
            // presets turn both on.
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colorScheme.surface), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp), content = {
                Row(Modifier.padding(12.dp).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1.0f)) {
                        Text("🎭 적응형 임계값 (추천)", style = typography.labelMedium, fontWeight = Bold, color = if (enableAdaptiveThreshold.value) colorScheme.primary else colorScheme.outline)
                        Text("밝기 변화 대응, 그림자/하이라이트 처리", style = typography.bodySmall, fontSize = 11.sp, color = colorScheme.outline)
                    }
                    Switch(checked = enableAdaptiveThreshold.value, onCheckedChange = { enableAdaptiveThreshold.value = it })
                }
                Unit
            })

            Spacer(Modifier.height(8.dp))

            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colorScheme.surface), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp), content = {
                Row(Modifier.padding(12.dp).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1.0f)) {
                        Text("🎨 Atkinson 디더링 (추천)", style = typography.labelMedium, fontWeight = Bold, color = if (enableAtkinsonDithering.value) colorScheme.primary else colorScheme.outline)
                        Text("Heckbert 디더링, 부드러운 안티앨리어싱", style = typography.bodySmall, fontSize = 11.sp, color = colorScheme.outline)
                    }
                    Switch(checked = enableAtkinsonDithering.value, onCheckedChange = { enableAtkinsonDithering.value = it })
                }
                Unit
            })

            Spacer(Modifier.height(12.dp))
            Text("✨ 선명도 & 최적화", style = typography.bodyMedium, fontWeight = Bold, color = colorScheme.secondary)
            Spacer(Modifier.height(8.dp))

            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colorScheme.surface), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp), content = {
                Column(Modifier.padding(12.dp).fillMaxWidth(), verticalArrangement = spacedBy(8.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1.0f)) {
                            Text("🔍 엣지 강조 (추천)", style = typography.labelMedium, fontWeight = Bold, color = if (enableEdgeEnhancement.value) colorScheme.primary else colorScheme.outline)
                            Text("텍스트 및 도면 선명도 대폭 향상", style = typography.bodySmall, fontSize = 11.sp, color = colorScheme.outline)
                        }
                        Switch(checked = enableEdgeEnhancement.value, onCheckedChange = { enableEdgeEnhancement.value = it })
                    }
                    // The strength slider is composed only while edge enhancement is on. The
                    // stored edgeStrength survives hiding, so the second and third presets turn
                    // the feature off without losing the chosen strength.
                    if (enableEdgeEnhancement.value) {
                        Column(Modifier.padding(start = 8.dp), verticalArrangement = spacedBy(4.dp)) {
                            // The label rounds to one decimal by scaling, rounding and dividing.
                            // For example, 2.53 × 10 = 25.3, which rounds to 25, and 25 / 10f
                            // gives 2.5, shown as 2.5x. Dividing by 10f rather than 10 keeps the
                            // result a float, so the decimal is not cut off.
                            Text("강도: ${(edgeStrength.value * 10).roundToInt() / 10f}x", style = typography.labelSmall, color = colorScheme.onSurfaceVariant)
                            // steps = 4 over 1.5 to 4.0 gives six positions spaced 0.5 apart: 1.5,
                            // 2.0, 2.5, 3.0, 3.5 and 4.0. The row of captions below is spread with
                            // SpaceBetween, so only its first and last captions sit at the
                            // slider's ends.
                            Slider(value = edgeStrength.value, onValueChange = { edgeStrength.value = it }, valueRange = 1.5f..4.0f, steps = 4)
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text("약함(1.5)", style = typography.bodySmall, fontSize = 9.sp)
                                Text("중간(2.5)", style = typography.bodySmall, fontSize = 9.sp)
                                Text("강함(4.0)", style = typography.bodySmall, fontSize = 9.sp)
                            }
                        }
                    }
                }
                Unit
            })

            Spacer(Modifier.height(8.dp))

            // This card pairs the thermal-optimisation switch with the gamma and contrast sliders.
            // Those sliders are always shown and stay usable whatever the switch is set to.
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colorScheme.surface), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp), content = {
                Column(Modifier.padding(12.dp).fillMaxWidth(), verticalArrangement = spacedBy(10.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1.0f)) {
                            Text("🌡️ 프린터 최적화 (추천)", style = typography.labelMedium, fontWeight = Bold, color = if (enableThermalOptimization.value) colorScheme.primary else colorScheme.outline)
                            Text("열 주소 메모리 최적화", style = typography.bodySmall, fontSize = 11.sp, color = colorScheme.outline)
                        }
                        Switch(checked = enableThermalOptimization.value, onCheckedChange = { enableThermalOptimization.value = it })
                    }
                    // The divider uses the library's default thickness and colour. It separates
                    // the switch from the always-visible fine-tuning sliders.
                    HorizontalDivider(Modifier, DividerDefaults.Thickness, DividerDefaults.color)
                    Text("🎛️ 미세 조정", style = typography.labelMedium, fontWeight = Bold)
                    Column(verticalArrangement = spacedBy(4.dp)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("감마 보정", style = typography.labelSmall)
                            // The gamma value is printed with toString and, unlike the
                            // edge-strength label, is not rounded, so a dragged value is shown
                            // with its full float digits.
                            Text(gammaCorrection.value.toString(), style = typography.labelSmall, color = colorScheme.primary)
                        }
                        // Without a steps argument the gamma slider is continuous over 0.5 to 2.0,
                        // so any float in that range can be stored, not just the captioned values.
                        Slider(value = gammaCorrection.value, onValueChange = { gammaCorrection.value = it }, valueRange = 0.5f..2.0f)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("어둡게(0.5)", style = typography.bodySmall, fontSize = 9.sp)
                            Text("정상(1.0)", style = typography.bodySmall, fontSize = 9.sp)
                            Text("밝게(2.0)", style = typography.bodySmall, fontSize = 9.sp)
                        }
                    }
                    Column(verticalArrangement = spacedBy(4.dp)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("대비 강화", style = typography.labelSmall)
                            // The contrast readout is printed unrounded in the same way as gamma.
                            Text(contrastEnhancement.value.toString(), style = typography.labelSmall, color = colorScheme.primary)
                        }
                        // Contrast is likewise continuous, over 0.8 to 2.0. Its range starts at
                        // 0.8 rather than at 0.5 like gamma, so the two sliders' thumbs sit at
                        // different fractions of their tracks for the same value.
                        Slider(value = contrastEnhancement.value, onValueChange = { contrastEnhancement.value = it }, valueRange = 0.8f..2.0f)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("약하게(0.8)", style = typography.bodySmall, fontSize = 9.sp)
                            Text("정상(1.0)", style = typography.bodySmall, fontSize = 9.sp)
                            Text("강하게(2.0)", style = typography.bodySmall, fontSize = 9.sp)
                        }
                    }
                }
                Unit
            })
        }
    }
}
