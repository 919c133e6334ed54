/*
 * Renders the collapsible print-quality settings panel for image printing as a Compose Column of
 * labelled rows, sliders, radio buttons, switches and checkboxes. Every control reads and writes a
 * MutableState handed in by the caller, so the edited values live outside the panel and survive
 * recomposition and hidden sections. The width ratio, the density and the selected bitmap are
 * linked: with the auto box on, ticking it or picking a density recomputes the ratio from the
 * bitmap. Three nested setting groups are handed to their own content classes, and each appears
 * only when its checkbox is set.
 */
package com.dratetia.smileprintauto

import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.dratetia.smileprintauto.printer.OpenCVImageProcessor
import com.dratetia.smileprintauto.printer.WoosimLibPrinter

/**
 * Holds no state of its own. Each constructor parameter is a MutableState, or the preferences
 * handle, supplied by the caller. invoke reads these states for display and assigns them in
 * callbacks, which recomposes anything that reads the same state. Because an instance keeps only
 * references, a new instance can be built on each composition without losing values. sharedPrefs
 * is written only by the title-print toggle; every other setting here changes in memory only.
 */
class ImagePrintScreenColumnContent(
    private val showSettings: MutableState<Boolean>,
    private val widthScale: MutableState<Float>,
    private val autoWidthCalculation: MutableState<Boolean>,
    private val selectedImageBitmap: MutableState<Bitmap?>,
    private val selectedDensity: MutableState<WoosimLibPrinter.ImageDensity>,
    private val threshold: MutableState<Int>,
    private val dithering: MutableState<Boolean>,
    private val useAdvancedProcessing: MutableState<Boolean>,
    private val useBmp24HighQuality: MutableState<Boolean>,
    private val bmp24UseMaxWidth: MutableState<Boolean>,
    private val bmp24CustomWidth: MutableState<Int>,
    private val bmp24EnhanceQuality: MutableState<Boolean>,
    private val bmp24ContrastLevel: MutableState<Float>,
    private val bmp24BrightnessOffset: MutableState<Float>,
    private val bmp24EnableDithering: MutableState<Boolean>,
    private val bmp24Threshold: MutableState<Int>,
    private val bmp24PrintDensity: MutableState<Int>,
    private val bmp24FeedLines: MutableState<Int>,
    private val bmp24UseWoosimAPI: MutableState<Boolean>,
    private val bmp24ForcePageMode: MutableState<Boolean>,
    private val enableSupersampling: MutableState<Boolean>,
    private val supersamplingFactor: MutableState<Float>,
    private val enableLanczosDownsampling: MutableState<Boolean>,
    private val enableAdaptiveThreshold: MutableState<Boolean>,
    private val enableAtkinsonDithering: MutableState<Boolean>,
    private val enableEdgeEnhancement: MutableState<Boolean>,
    private val enableThermalOptimization: MutableState<Boolean>,
    private val edgeStrength: MutableState<Float>,
    private val gammaCorrection: MutableState<Float>,
    private val contrastEnhancement: MutableState<Float>,
    private val useOpenCVProcessing: MutableState<Boolean>,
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
    private val titlePrintEnabled: MutableState<Boolean>,
    private val sharedPrefs: SharedPreferences,
    private val printSettings: MutableState<Boolean>
) {
    // Content of the surrounding card; the card's column scope is not used.
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The inner Column provides the 16dp padding and the vertical stacking. Blocks below are
        // emitted in the order listed, so moving a block moves it in the panel.
        Column(
            modifier = androidx.compose.ui.Modifier.padding(16.dp)
        ) {
            // 제목과 토글 버튼
            Row(
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "인쇄 품질 설정",
                    style = MaterialTheme.typography.titleMedium
                )
                // Flips showSettings. The label inside reads the same state, so it swaps between
                // its two texts on the next recomposition.
                TextButton(onClick = { showSettings.value = !showSettings.value }) {
                    Text(if (showSettings.value) "접기" else "펼치기")
                }
            }

            // When collapsed, only the header row is composed and none of the controls below
            // exist. Their values still survive because they live in the caller's states.
            if (showSettings.value) {
                Spacer(modifier = androidx.compose.ui.Modifier.height(12.dp))

                // 폭 비율 조절 섹션
                Column {
                    // Header of the width section: the ratio text sits at the left and the auto
                    // checkbox at the right edge.
                    Row(
                        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Shows the ratio twice, with two decimals and as a truncated percentage.
                        // For example, 0.75 gives 0.75 (75%), while 1.049 gives 1.05 (104%)
                        // because toInt drops the fraction. String.format uses the default locale,
                        // so the decimal separator can differ by device.
                        Text(
                            text = "폭 비율: ${String.format(
                                "%.2f",
                                widthScale.value
                            )} (${(widthScale.value * 100).toInt()}%)",
                            style = MaterialTheme.typography.bodyMedium
                        )

                        // 자동 계산 옵션
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Ticking stores the flag first, then recomputes the ratio for the
                            // current density only if a bitmap is selected. With no bitmap the
                            // flag turns on but widthScale keeps its previous value.
                            Checkbox(
                                checked = autoWidthCalculation.value,
                                onCheckedChange = { checked ->
                                    autoWidthCalculation.value = checked
                                    if (checked && selectedImageBitmap.value != null) {
                                        // 자동 계산 활성화 시 기본값으로 계산
                                        val autoWidth = ImageProcessor.calculateOptimalWidth(
                                            selectedImageBitmap.value,
                                            selectedDensity.value
                                        )
                                        // Base width per density: LOW maps to 384 and NORMAL, HIGH
                                        // and VERY_HIGH map to 576. Used as an expression, the
                                        // when must cover every ImageDensity constant to compile.
                                        // The same mapping is repeated in the density radio
                                        // handler, so both must change together.
                                        val standardWidth = when (selectedDensity.value) {
                                            WoosimLibPrinter.ImageDensity.LOW -> 384
                                            WoosimLibPrinter.ImageDensity.NORMAL -> 576
                                            WoosimLibPrinter.ImageDensity.HIGH, WoosimLibPrinter.ImageDensity.VERY_HIGH -> 576
                                        }
                                        // The ratio is the auto width over the density's base
                                        // width. For example, 288 at LOW gives 288 / 384
                                        // = 0.75, and 432 at HIGH gives 432 / 576 = 0.75.
                                        // Unchecking the box leaves the last computed ratio in
                                        // place.
                                        widthScale.value = autoWidth.toFloat() / standardWidth.toFloat()
                                    }
                                }
                            )
                            Text(
                                text = "자동",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }

                    // The slider is disabled while auto calculation is on, so it then only
                    // displays the computed ratio. The 0.3..1.5 range with 23 steps gives 25
                    // stops, each 1.2 / 24 = 0.05 apart, which matches the 30% to 150% caption
                    // below.
                    Slider(
                        value = widthScale.value,
                        onValueChange = {
                            widthScale.value = it
                            // 수동 조절 시 자동 계산 비활성화
                            if (autoWidthCalculation.value) {
                                autoWidthCalculation.value = false
                            }
                        },
                        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                        valueRange = 0.3f..1.5f,
                        enabled = !autoWidthCalculation.value,
                        steps = 23
                    )
                    // Caption row: the range label on the left, and the image info on the right
                    // only when auto is on and a bitmap exists.
                    Row(
                        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "30% ~ 150%",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )

                        // 자동 계산 시 원본 이미지 크기와 인쇄 밀도 표시
                        if (autoWidthCalculation.value && selectedImageBitmap.value != null) {
                            // The !! calls rely on the null check just above, made in the same
                            // composition. The text reads, for example, 1200x800px → followed by
                            // the density's description.
                            Text(
                                text = "${selectedImageBitmap.value!!.width}x${selectedImageBitmap.value!!.height}px → ${selectedDensity.value.description}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                }

                Spacer(modifier = androidx.compose.ui.Modifier.height(12.dp))

                // 임계값 조절 섹션
                Column {
                    Text(
                        text = "임계값: ${threshold.value}",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // A range of 0..255 with 50 steps gives 52 stops, each 255 / 51 = 5 apart, so
                    // dragging lands on 0, 5, 10 … 255. The Float is truncated by toInt when
                    // stored into the Int state.
                    Slider(
                        value = threshold.value.toFloat(),
                        onValueChange = { threshold.value = it.toInt() },
                        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                        valueRange = 0f..255f,
                        steps = 50
                    )
                    Text(
                        text = "0 (모든 픽셀 검은색) ~ 255 (모든 픽셀 흰색) (기본: 128)",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                Spacer(modifier = androidx.compose.ui.Modifier.height(12.dp))

                // 인쇄 밀도 선택 섹션
                Column {
                    Text(
                        text = "인쇄 밀도",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = androidx.compose.ui.Modifier.height(4.dp))
                    // Builds one radio row per ImageDensity constant, in declaration order. A row
                    // shows as selected when its constant equals selectedDensity, so exactly one
                    // is marked.
                    WoosimLibPrinter.ImageDensity.values().forEach { density ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Stores the clicked density first. Then, only with auto on and a
                            // bitmap loaded, it recomputes the ratio for that density, which is
                            // the value just stored. With auto off, changing density leaves
                            // widthScale as it was.
                            RadioButton(
                                selected = selectedDensity.value == density,
                                onClick = {
                                    selectedDensity.value = density
                                    // 밀도 변경 시 자동 계산이 활성화되어 있으면 폭도 자동 조정
                                    if (autoWidthCalculation.value && selectedImageBitmap.value != null) {
                                        val autoWidth = ImageProcessor.calculateOptimalWidth(
                                            selectedImageBitmap.value,
                                            density
                                        )
                                        // Same mapping as in the auto checkbox handler. For
                                        // example, switching from LOW to NORMAL with auto on
                                        // divides the new auto width by 576 instead of 384.
                                        val standardWidth = when (density) {
                                            WoosimLibPrinter.ImageDensity.LOW -> 384
                                            WoosimLibPrinter.ImageDensity.NORMAL -> 576
                                            WoosimLibPrinter.ImageDensity.HIGH, WoosimLibPrinter.ImageDensity.VERY_HIGH -> 576
                                        }
                                        widthScale.value =
                                            autoWidth.toFloat() / standardWidth.toFloat()
                                    }
                                }
                            )
                            Text(
                                text = density.description,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }

                // The toggle rows below are separated by 8dp gaps, while the slider sections above
                // use 12dp.
                Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))

                // 디더링 설정 섹션
                Row(
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Text column and control share a SpaceBetween row, which pushes the switch or
                    // checkbox to the right edge. The toggle rows below use the same layout.
                    Column {
                        Text(
                            text = "디더링",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = "부드러운 그라데이션 효과",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Only stores the flag; unlike the section checkboxes further down, it opens
                    // no extra options.
                    Switch(
                        checked = dithering.value,
                        onCheckedChange = { dithering.value = it }
                    )
                }

                Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))

                // 고급 이미지 처리 설정 섹션
                Row(
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text(
                            text = "고급 이미지 처리 🚀",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = "슈퍼샘플링, 엣지강화, 적응형임계값, 감열최적화",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Reveals the advanced card, but that card is placed after the BMP24 card.
                    // With both boxes ticked, its options do not appear directly under this row.
                    Checkbox(
                        checked = useAdvancedProcessing.value,
                        onCheckedChange = { useAdvancedProcessing.value = it }
                    )
                }

                Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))

                // BMP24bit 고화질 모드 설정
                Row(
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text(
                            text = "BMP24bit 고품질 인쇄 🎨",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = "WSP-i450 전용 832픽셀 고품질 처리",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // When ticked, the BMP24 card appears right below this row. Unticking hides
                    // the card, but its eleven states keep their values.
                    Checkbox(
                        checked = useBmp24HighQuality.value,
                        onCheckedChange = { useBmp24HighQuality.value = it }
                    )
                }

                // BMP24bit 고화질 모드 설정 섹션 표시
                if (useBmp24HighQuality.value) {
                    Spacer(modifier = androidx.compose.ui.Modifier.height(12.dp))

                    // The three option cards differ only in tint: secondary for BMP24, primary for
                    // advanced and tertiary for OpenCV, each at 30% alpha with 2dp elevation.
                    Card(
                        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.3f)
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        // Builds a content object from the BMP24 states and invokes it at once
                        // with the card's ColumnScope, passed as this. The other two groups use
                        // the same construct-then-invoke pattern. Arguments are positional, so
                        // their order must match that class's constructor.
                        Bmp24SettingsContent(
                            bmp24UseMaxWidth,
                            bmp24CustomWidth,
                            bmp24EnhanceQuality,
                            bmp24ContrastLevel,
                            bmp24BrightnessOffset,
                            bmp24EnableDithering,
                            bmp24Threshold,
                            bmp24PrintDensity,
                            bmp24FeedLines,
                            bmp24UseWoosimAPI,
                            bmp24ForcePageMode
                        )(this)
                    }
                }

                // 고급 설정 섹션 표시
                if (useAdvancedProcessing.value) {
                    Spacer(modifier = androidx.compose.ui.Modifier.height(12.dp))

                    Card(
                        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        // Passes the ten advanced-processing states positionally. Swapping two
                        // arguments of the same type, such as the Float states edgeStrength and
                        // gammaCorrection, would still compile and would silently bind the wrong
                        // settings.
                        AdvancedSettingsContent(
                            enableSupersampling,
                            supersamplingFactor,
                            enableLanczosDownsampling,
                            enableAdaptiveThreshold,
                            enableAtkinsonDithering,
                            enableEdgeEnhancement,
                            enableThermalOptimization,
                            edgeStrength,
                            gammaCorrection,
                            contrastEnhancement
                        )(this)
                    }
                }

                // A wider 16dp gap sets the OpenCV group apart from the cards above it.
                Spacer(modifier = androidx.compose.ui.Modifier.height(16.dp))

                // OpenCV 이미지 처리 설정 섹션
                Row(
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text(
                            text = "OpenCV 이미지 처리 🔬",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = "노이즈제거, 선명화, CLAHE, 모폴로지, 엣지보존",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Checkbox(
                        checked = useOpenCVProcessing.value,
                        onCheckedChange = { useOpenCVProcessing.value = it }
                    )
                }

                // The OpenCV card is composed only while its checkbox is set; hiding it leaves the
                // ten states untouched.
                if (useOpenCVProcessing.value) {
                    Spacer(modifier = androidx.compose.ui.Modifier.height(12.dp))

                    Card(
                        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.3f)
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        // openCVCLAHEClipLimit is the only Double among these states, and
                        // openCVMorphologyType holds an OpenCVImageProcessor.MorphType. The rest
                        // are Boolean or Float, so positional mix-ups among them compile
                        // unnoticed.
                        OpenCVSettingsContent(
                            openCVNoiseReduction,
                            openCVNoiseStrength,
                            openCVSharpen,
                            openCVSharpenStrength,
                            openCVCLAHE,
                            openCVCLAHEClipLimit,
                            openCVMorphology,
                            openCVMorphologyType,
                            openCVBilateralFilter,
                            openCVEdgePreserving
                        )(this)
                    }
                }

                Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))

                // 타이틀 인쇄 설정 섹션
                Row(
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text(
                            text = "타이틀 인쇄",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = "상단에 서비스명과 로고 인쇄",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Unlike every other control here, this one also persists its choice. The
                    // state is set first so the checkbox updates at once. Then the boolean is
                    // written under MainActivity.KEY_TITLE_PRINT_ENABLED with apply, which updates
                    // the in-memory preferences immediately and writes to disk in the background
                    // without reporting failure.
                    Checkbox(
                        checked = titlePrintEnabled.value,
                        onCheckedChange = { enabled ->
                            titlePrintEnabled.value = enabled
                            // SharedPreferences에 저장
                            sharedPrefs.edit().putBoolean(MainActivity.KEY_TITLE_PRINT_ENABLED, enabled).apply()
                        }
                    )
                }

                Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))

                // 설정값 출력 설정 섹션
                Row(
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text(
                            text = "설정값 먼저 인쇄",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = "이미지 인쇄 전 현재 설정값 출력",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Sets printSettings in memory only; unlike title printing, nothing is written
                    // to sharedPrefs, so the choice lasts only as long as the caller's state.
                    Checkbox(
                        checked = printSettings.value,
                        onCheckedChange = { printSettings.value = it }
                    )
                }
            }
        }
    }

}
