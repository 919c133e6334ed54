/*
 * Builds the kiosk settings panel as one Compose column whose controls are each bound to a
 * MutableState handed to ImagePrintScreenSettingsContent at construction. Each control reads its
 * state for display and passes user input to a handler object built from that same state, usually
 * together with the SharedPreferences and sometimes the Context. The front and rear camera
 * switches instead write both the state and a preference inline. The class keeps no state of its
 * own, so the caller owns every value shown and must pass the instances it wants to observe. The
 * file ends with small helpers that read or assign the value of a given MutableState.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.ui.semantics.Role
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * 이미지 출력 설정 화면의 설정 내용 (인자 3개를 받는 람다)
 * - 화면에서 사용하는 상태 값들을 생성 시점에 받아 보관
 */
internal class ImagePrintScreenSettingsContent(
    val logoImage: MutableState<Bitmap?>,
    val logoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    val sharedPrefs: SharedPreferences,
    val isEditingServiceName: MutableState<Boolean>,
    val serviceName: MutableState<String>,
    val context: Context,
    val showPasswordChangeDialog: MutableState<Boolean>,
    val coroutineScope: CoroutineScope,
    val showFrontCamera: MutableState<Boolean>,
    val showRearCamera: MutableState<Boolean>,
    val showGallery: MutableState<Boolean>,
    val showSystemCamera: MutableState<Boolean>,
    val showSystemCameraVideo: MutableState<Boolean>,
    val showWidthScale: MutableState<Boolean>,
    val showPreview: MutableState<Boolean>,
    val showGallerySave: MutableState<Boolean>,
    val titlePrintEnabled: MutableState<Boolean>,
    // 날짜/시간 출력 활성화 상태
    val printDateTime: MutableState<Boolean>,
    // 이미지 오버레이 방식 인쇄
    val overlayPrint: MutableState<Boolean>,
    // 가로 이미지 자동 세로 회전
    val autoRotateLandscape: MutableState<Boolean>,
    // 하단 마케팅 URL 출력 활성화 상태
    val footerPrintEnabled: MutableState<Boolean>,
    // 하단 마케팅 URL/설명 글 문자열 상태
    val footerUrl: MutableState<String>,
    val footerDescription: MutableState<String>,
    // 빅솔론 Density 상태
    val bixolonDensity: MutableState<Int>,
    // 우성 프린터 설정 상태
    val woosimDensity: MutableState<Int>,
    val woosimBrightnessOffset: MutableState<Float>,
    val woosimContrastLevel: MutableState<Float>,
    val woosimThreshold: MutableState<Int>,
    // 기본 전면 카메라
    val defaultFrontCamera: MutableState<Boolean>
) {
    /** 키오스크 설정 섹션: 각 컨트롤은 키오스크가 읽는 AppSettings 키에 저장 */
    @Composable
    fun Content() {
        // Content emits four sections top to bottom, separated by dividers: camera buttons, print
        // layout, service name and logo, and printer tuning. Every value shown is read from a
        // constructor state, so a change made to any of those states elsewhere recomposes the
        // matching control.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = "📷 카메라 화면 버튼",
                style = MaterialTheme.typography.titleSmall
            )
            SettingSwitch(label = "전면 카메라 버튼", state = showFrontCamera) {
                // The state is set before the preference write, so the switch flips in this frame
                // whether or not the disk write has finished.
                showFrontCamera.value = it
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background; the key string here is the only link between this switch and
                // whatever later reads the stored flag.
                sharedPrefs.edit().putBoolean("show_front_camera", it).apply()
            }
            SettingSwitch(label = "후면 카메라 버튼", state = showRearCamera) {
                showRearCamera.value = it
                sharedPrefs.edit().putBoolean("show_rear_camera", it).apply()
            }
            // The remaining switches receive handler objects built from sharedPrefs and the same
            // state the switch displays. SettingSwitch calls the handler with the negated current
            // value, so a switch showing true passes false.
            SettingSwitch(
                label = "갤러리 버튼",
                state = showGallery,
                onChange = ShowGalleryToggle(sharedPrefs, showGallery)
            )
            SettingSwitch(
                label = "시스템 카메라 버튼",
                state = showSystemCamera,
                onChange = ShowSystemCameraToggle(sharedPrefs, showSystemCamera)
            )
            SettingSwitch(
                label = "시스템 카메라 동영상 버튼",
                state = showSystemCameraVideo,
                onChange = ShowSystemCameraVideoToggle(sharedPrefs, showSystemCameraVideo)
            )
            SettingSwitch(
                label = "너비 배율 조절",
                state = showWidthScale,
                onChange = ShowWidthScaleToggle(sharedPrefs, showWidthScale)
            )
            SettingSwitch(
                label = "미리보기",
                state = showPreview,
                onChange = ShowPreviewToggle(sharedPrefs, showPreview)
            )
            SettingSwitch(
                label = "갤러리 저장 버튼",
                state = showGallerySave,
                onChange = ShowGallerySaveToggle(sharedPrefs, showGallerySave)
            )
            // The default camera is a single boolean shown as two chips: true selects the front
            // chip, false selects the rear chip.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "기본 카메라",
                    modifier = Modifier.weight(1f)
                )
                FilterChip(
                    selected = defaultFrontCamera.value,
                    onClick = SetDefaultFrontCameraOnAction(sharedPrefs, defaultFrontCamera),
                    label = { Text("전면") }
                )
                Spacer(modifier = Modifier.width(8.dp))
                FilterChip(
                    selected = !defaultFrontCamera.value,
                    onClick = SetDefaultFrontCameraOffAction(sharedPrefs, defaultFrontCamera),
                    label = { Text("후면") }
                )
            }
            HorizontalDivider()
            Text(
                text = "🖨️ 인쇄 레이아웃",
                style = MaterialTheme.typography.titleSmall
            )
            SettingSwitch(
                label = "타이틀 인쇄",
                state = titlePrintEnabled,
                onChange = TitlePrintEnabledToggle(sharedPrefs, titlePrintEnabled)
            )
            SettingSwitch(
                label = "날짜/시간 인쇄",
                state = printDateTime,
                onChange = PrintDateTimeToggle(sharedPrefs, printDateTime)
            )
            SettingSwitch(
                label = "오버레이 인쇄",
                state = overlayPrint,
                onChange = OverlayPrintToggle(sharedPrefs, overlayPrint)
            )
            SettingSwitch(
                label = "가로 이미지 자동 회전",
                state = autoRotateLandscape,
                onChange = AutoRotateLandscapeToggle(sharedPrefs, autoRotateLandscape)
            )
            SettingSwitch(
                label = "하단 URL/QR 인쇄",
                state = footerPrintEnabled,
                onChange = FooterPrintToggle(sharedPrefs, footerPrintEnabled)
            )
            // The two footer fields are driven only by footerUrl and footerDescription. The button
            // below gets those same two states plus sharedPrefs and context, so typing here and
            // the button's click are separate steps.
            OutlinedTextField(
                value = footerUrl.value,
                onValueChange = FooterUrlChange(footerUrl),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("하단 URL") }
            )
            OutlinedTextField(
                value = footerDescription.value,
                onValueChange = FooterDescriptionChange(footerDescription),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("하단 설명") }
            )
            Button(
                onClick = FooterSave(sharedPrefs, context, footerUrl, footerDescription)
            ) {
                Text("하단 설정 저장")
            }
            HorizontalDivider()
            Text(
                text = "🏷️ 서비스 이름 / 로고",
                style = MaterialTheme.typography.titleSmall
            )
            // isEditingServiceName switches this section between an editable field with a save
            // button and a read-only row with an edit button. The save handler receives the same
            // flag.
            if (isEditingServiceName.value) {
                OutlinedTextField(
                    value = serviceName.value,
                    onValueChange = ServiceNameChange(serviceName),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("서비스 이름") }
                )
                Button(
                    onClick = ServiceNameSave(sharedPrefs, context, serviceName, isEditingServiceName)
                ) {
                    Text("이름 저장")
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "서비스 이름: ${serviceName.value}",
                        modifier = Modifier.weight(1f)
                    )
                    TextButton(onClick = StartEditingServiceNameAction(isEditingServiceName)) {
                        Text("편집")
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The logo preview is drawn at 48dp only while logoImage holds a bitmap; with null
                // the row shows just the two buttons.
                logoImage.value?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = "로고",
                        modifier = Modifier.size(48.dp)
                    )
                }
                // The picker launcher was registered by the caller, so the picker's result is
                // delivered to the caller's callback and not handled here.
                Button(onClick = LogoPickerOpener(logoPickerLauncher)) {
                    Text("로고 선택")
                }
                Spacer(modifier = Modifier.width(8.dp))
                OutlinedButton(
                    onClick = ClearLogoAction(sharedPrefs, logoImage, isEditingServiceName)
                ) {
                    Text("로고 삭제")
                }
            }
            HorizontalDivider()
            Text(
                text = "⚙️ 프린터 튜닝",
                style = MaterialTheme.typography.titleSmall
            )
            Text("BIXOLON 농도: ${bixolonDensity.value}")
            // onValueChange fires on every movement of the thumb, while onValueChangeFinished
            // fires once when the gesture ends. steps = 19 adds 19 stops between the ends of
            // 0..20, giving 21 positions at 0, 1, ..., 20, so the thumb always lands on a whole
            // number.
            Slider(
                value = bixolonDensity.value.toFloat(),
                onValueChange = BixolonDensityChange(bixolonDensity),
                valueRange = 0f..20f,
                steps = 19,
                onValueChangeFinished = BixolonDensitySave(sharedPrefs, context, bixolonDensity)
            )
            Text("WOOSIM 농도: ${woosimDensity.value}")
            Slider(
                value = woosimDensity.value.toFloat(),
                onValueChange = WoosimDensityChange(woosimDensity),
                valueRange = 0f..20f,
                steps = 19,
                onValueChangeFinished = WoosimDensitySave(sharedPrefs, context, woosimDensity)
            )
            // toInt() truncates toward zero, so an offset of -12.7 is labelled -12 and 12.7 is
            // labelled 12. The slider has no steps and can hold fractional values.
            Text("WOOSIM 밝기 오프셋: ${woosimBrightnessOffset.value.toInt()}")
            Slider(
                value = woosimBrightnessOffset.value,
                onValueChange = WoosimBrightnessOffsetChange(woosimBrightnessOffset),
                valueRange = -50f..50f,
                onValueChangeFinished = WoosimBrightnessOffsetSave(sharedPrefs, context, woosimBrightnessOffset)
            )
            // The label shows one decimal place, so a contrast of 1.234 reads "1.2". The format
            // uses the default locale, so the decimal separator can differ between devices.
            Text("WOOSIM 명암 대비: ${"%.1f".format(woosimContrastLevel.value)}")
            Slider(
                value = woosimContrastLevel.value,
                onValueChange = WoosimContrastLevelChange(woosimContrastLevel),
                valueRange = 0.5f..2.0f,
                onValueChangeFinished = WoosimContrastLevelSave(sharedPrefs, context, woosimContrastLevel)
            )
            Text("WOOSIM 임계값: ${woosimThreshold.value}")
            // This slider has no steps, so it moves continuously over 0..255, while the label
            // prints woosimThreshold, which is an Int state.
            Slider(
                value = woosimThreshold.value.toFloat(),
                onValueChange = WoosimThresholdChange(woosimThreshold),
                valueRange = 0f..255f,
                onValueChangeFinished = SaveWoosimThresholdAction(sharedPrefs, context, woosimThreshold)
            )
            HorizontalDivider()
            // This button receives only the dialog flag; the dialog itself has to be composed
            // wherever showPasswordChangeDialog is read.
            Button(onClick = ShowPasswordChangeDialogAction(showPasswordChangeDialog)) {
                Text("관리자 비밀번호 변경")
            }
        }
    }
}

/**
 * Renders one labelled switch row. The whole row is the toggle target, so tapping the label also
 * flips the value. toggleable calls onChange with the opposite of state.value, and Role.Switch
 * lets accessibility services treat the row as a single switch.
 */
@Composable
private fun SettingSwitch(label: String, state: MutableState<Boolean>, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = state.value, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f)
        )
        // With onCheckedChange set to null, the Switch only displays state.value. Taps go to the
        // row's toggleable, so one tap causes one onChange call instead of two.
        Switch(
            checked = state.value,
            onCheckedChange = null
        )
    }
}

/**
 * These helpers only get or set MutableState.value and add no checks. An empty string or any other
 * value is stored as given.
 */
internal fun readDeviceId(state: MutableState<String>): String {
    return state.value
}

internal fun writeDeviceId(state: MutableState<String>, value: String) {
    // Assigning to a MutableState notifies Compose, so every composable that read this state
    // recomposes with the new value.
    state.value = value
}

internal fun readDeviceLocation(state: MutableState<String>): String {
    return state.value
}

internal fun writeDeviceLocation(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readIsEditingLocation(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeIsEditingLocation(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readLocationInput(state: MutableState<String>): String {
    return state.value
}

internal fun writeLocationInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readWoosimPrintMode(state: MutableState<String>): String {
    return state.value
}

/**
 * The print mode is stored as a free-form string, with nothing here limiting it to particular
 * values.
 */
internal fun writeWoosimPrintMode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPaperWidthMm(state: MutableState<Int>): Int {
    return state.value
}

/**
 * The paper width is an Int in millimetres, as the name gives it, and no range or sign is checked
 * before it is assigned.
 */
internal fun writePaperWidthMm(state: MutableState<Int>, value: Int) {
    state.value = value
}
