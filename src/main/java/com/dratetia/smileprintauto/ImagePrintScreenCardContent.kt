/*
 * Draws a settings panel for BMP24 image printing with Jetpack Compose, made of switches and
 * sliders that read and write eleven MutableState values handed in by the caller. The class keeps
 * no state of its own: each control writes straight into the caller's state objects, so the caller
 * owns the values, and any composable reading them recomposes when a control changes. Some
 * controls appear only in certain cases. The custom width slider shows only while max width is
 * off, and the contrast and brightness sliders show only while quality enhancement is on. Hidden
 * values keep their last setting.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each constructor field is a state object owned by the caller. This class only forwards reads and
 * writes, so building a new instance over the same states loses nothing.
 */
internal class Bmp24SettingsContent(
    private val bmp24UseMaxWidthDelegate: MutableState<Boolean>,
    private val bmp24CustomWidthDelegate: MutableState<Int>,
    private val bmp24EnhanceQualityDelegate: MutableState<Boolean>,
    private val bmp24ContrastLevelDelegate: MutableState<Float>,
    private val bmp24BrightnessOffsetDelegate: MutableState<Float>,
    private val bmp24EnableDitheringDelegate: MutableState<Boolean>,
    private val bmp24ThresholdDelegate: MutableState<Int>,
    private val bmp24PrintDensityDelegate: MutableState<Int>,
    private val bmp24FeedLinesDelegate: MutableState<Int>,
    private val bmp24UseWoosimAPIDelegate: MutableState<Boolean>,
    private val bmp24ForcePageModeDelegate: MutableState<Boolean>
) {
    /**
     * As an operator, invoke lets an instance be called like a function, for example content(this)
     * inside the caller's Column lambda.
     */
    @Composable
    operator fun invoke(it: ColumnScope) {
        // Property delegation turns each local into a view of its state's value. Reading one
        // during composition subscribes this function to that state, and assigning one writes back
        // to the caller's state.
        var bmp24UseMaxWidth by bmp24UseMaxWidthDelegate
        var bmp24CustomWidth by bmp24CustomWidthDelegate
        var bmp24EnhanceQuality by bmp24EnhanceQualityDelegate
        var bmp24ContrastLevel by bmp24ContrastLevelDelegate
        var bmp24BrightnessOffset by bmp24BrightnessOffsetDelegate
        var bmp24EnableDithering by bmp24EnableDitheringDelegate
        var bmp24Threshold by bmp24ThresholdDelegate
        var bmp24PrintDensity by bmp24PrintDensityDelegate
        var bmp24FeedLines by bmp24FeedLinesDelegate
        var bmp24UseWoosimAPI by bmp24UseWoosimAPIDelegate
        var bmp24ForcePageMode by bmp24ForcePageModeDelegate

        // All controls stack vertically inside this padded Column, in the order they are declared.
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "🎨 WSP-i450 BMP24bit 고품질 설정",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.secondary,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(12.dp))

            // 최대 너비 사용 토글
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "최대 너비 사용",
                    style = MaterialTheme.typography.bodyMedium
                )
                // Inside onCheckedChange, it is the new checked value, which shadows the invoke
                // parameter of the same name.
                Switch(
                    checked = bmp24UseMaxWidth,
                    onCheckedChange = { bmp24UseMaxWidth = it }
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 사용자 정의 너비 설정 (최대 너비 사용 안함인 경우)
            if (!bmp24UseMaxWidth) {
                Text(
                    text = "사용자 정의 너비: $bmp24CustomWidth px",
                    style = MaterialTheme.typography.bodyMedium
                )
                // With 62 steps the slider has 64 positions over 200 to 832, spaced 632/63 ≈ 10.03
                // apart. toInt truncates, so position 50 gives 701.6, stored as 701. The thumb is
                // then drawn from the truncated integer.
                Slider(
                    value = bmp24CustomWidth.toFloat(),
                    onValueChange = { bmp24CustomWidth = it.toInt() },
                    valueRange = 200f..832f,
                    steps = 62,
                    modifier = Modifier.fillMaxWidth()
                )
                Text(
                    text = "200 ~ 832 픽셀 (WSP-i450 최대 너비)",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(8.dp))
            }

            // 품질 향상 처리 토글
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "품질 향상 처리",
                    style = MaterialTheme.typography.bodyMedium
                )
                Switch(
                    checked = bmp24EnhanceQuality,
                    onCheckedChange = { bmp24EnhanceQuality = it }
                )
            }

            // Contrast and brightness are shown only while enhancement is on. Their values stay
            // stored while hidden.
            if (bmp24EnhanceQuality) {
                Spacer(modifier = Modifier.height(8.dp))

                // 명암 대비 설정
                Text(
                    text = "명암 대비: ${String.format("%.1f", bmp24ContrastLevel)}",
                    style = MaterialTheme.typography.bodyMedium
                )
                // With 14 steps there are 16 positions from 0.5 to 2.0, exactly 0.1 apart. The
                // label's %.1f therefore shows values such as 1.3, using the default locale's
                // decimal separator.
                Slider(
                    value = bmp24ContrastLevel,
                    onValueChange = { bmp24ContrastLevel = it },
                    valueRange = 0.5f..2.0f,
                    steps = 14,
                    modifier = Modifier.fillMaxWidth()
                )

                // 밝기 오프셋 설정
                Text(
                    text = "밝기 오프셋: ${bmp24BrightnessOffset.toInt()}",
                    style = MaterialTheme.typography.bodyMedium
                )
                // With 19 steps there are 21 positions from -50 to 50, 5 apart. The label's toInt
                // then shows values such as -15 or 35 exactly.
                Slider(
                    value = bmp24BrightnessOffset,
                    onValueChange = { bmp24BrightnessOffset = it },
                    valueRange = -50f..50f,
                    steps = 19,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Floyd-Steinberg 디더링",
                    style = MaterialTheme.typography.bodyMedium
                )
                // This switch is independent of the threshold slider below: both values are always
                // shown and stored.
                Switch(
                    checked = bmp24EnableDithering,
                    onCheckedChange = { bmp24EnableDithering = it }
                )
            }


            // 흑백 변환 임계값 설정
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "흑백 변환 임계값: $bmp24Threshold",
                style = MaterialTheme.typography.bodyMedium
            )
            // With 50 steps there are 52 positions over 0 to 255, which is 51 gaps of 5. The
            // intended values are therefore 0, 5, 10 and so on up to 255.
            Slider(
                value = bmp24Threshold.toFloat(),
                onValueChange = { bmp24Threshold = it.toInt() },
                valueRange = 0f..255f,
                steps = 50,
                modifier = Modifier.fillMaxWidth()
            )

            // 인쇄 농도 설정
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "인쇄 농도: $bmp24PrintDensity",
                style = MaterialTheme.typography.bodyMedium
            )
            // With 13 steps there are 15 positions from 1 to 15, one per integer. The hint text
            // below states 7 as the default, but this code does not enforce it.
            Slider(
                value = bmp24PrintDensity.toFloat(),
                onValueChange = { bmp24PrintDensity = it.toInt() },
                valueRange = 1f..15f,
                steps = 13,
                modifier = Modifier.fillMaxWidth()
            )
            Text(
                text = "1 (연하게) ~ 15 (진하게), 기본: 7",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // 용지 피드 설정
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "인쇄 후 용지 피드: ${bmp24FeedLines}줄",
                style = MaterialTheme.typography.bodyMedium
            )
            // With 9 steps there are 11 positions from 0 to 10, one per whole line. 0 means no
            // extra feed.
            Slider(
                value = bmp24FeedLines.toFloat(),
                onValueChange = { bmp24FeedLines = it.toInt() },
                valueRange = 0f..10f,
                steps = 9,
                modifier = Modifier.fillMaxWidth()
            )

            // WoosimAPI 사용 여부
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(
                        text = "WoosimImage API 사용",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The subtitle follows the switch state, naming the path the current setting
                    // selects.
                    Text(
                        text = if (bmp24UseWoosimAPI) "네이티브 API" else "ESC/POS 직접 제어",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Switch(
                    checked = bmp24UseWoosimAPI,
                    onCheckedChange = { bmp24UseWoosimAPI = it }
                )
            }

            // 페이지 모드 강제 설정
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(
                        text = "페이지 모드 강제 설정",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The subtitle only describes the two modes. The 5000px figure is label text
                    // here, and no size check takes place in this file.
                    Text(
                        text = if (bmp24ForcePageMode) {
                            "대형 이미지를 페이지별 분할 인쇄"
                        } else {
                            "자동 판단 (임계값 5000px)"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Like the other switches, this one writes only to the caller's state. Whatever
                // prints the image must read bmp24ForcePageMode for it to take effect.
                Switch(
                    checked = bmp24ForcePageMode,
                    onCheckedChange = { bmp24ForcePageMode = it }
                )
            }
        }
    }
}
