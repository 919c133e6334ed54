package com.dratetia.smileprintauto

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope

/**
 * 이미지 출력 설정 화면의 설정 내용 (인자 3개를 받는 람다)
 * - 화면에서 사용하는 상태 값들을 생성 시점에 받아 보관
 */
internal abstract class ImagePrintScreenSettingsContent(
    val logoImage: MutableState<Bitmap?>,
    val logoPickerLauncher: ManagedActivityResultLauncher<String, Uri>,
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
) : Lambda<Any?>(3), Function3<Any?, Any?, Any?, Any?>

/**
 * Calling this during composition subscribes the caller to the state, so later writes through
 * writeDeviceId recompose it.
 */
internal fun readDeviceId(state: MutableState<String>): String {
    return state.value
}

/**
 * Assigning value notifies Compose snapshot observers, so every composition that read this state
 * is scheduled to recompose with the new ID.
 */
internal fun writeDeviceId(state: MutableState<String>, value: String) {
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

/**
 * Empty input is stored as is, so readLocationInput can return an empty string.
 */
internal fun writeLocationInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readWoosimPrintMode(state: MutableState<String>): String {
    return state.value
}

/**
 * Any string is accepted, and nothing here checks it against a known set of print modes.
 */
internal fun writeWoosimPrintMode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPaperWidthMm(state: MutableState<Int>): Int {
    return state.value
}

/**
 * The width is stored as given, with no range check, so zero or negative values pass through
 * unchanged.
 */
internal fun writePaperWidthMm(state: MutableState<Int>, value: Int) {
    state.value = value
}
