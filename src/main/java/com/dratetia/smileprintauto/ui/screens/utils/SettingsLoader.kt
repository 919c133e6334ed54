/*
 * Turns saved SharedPreferences data into values for the camera screen: a CameraSettingsState of
 * flags, an optional logo Bitmap decoded from Base64 text, a timestamp string and a starting
 * camera direction.
 */
package com.dratetia.smileprintauto.ui.screens.utils

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import com.dratetia.smileprintauto.ui.screens.state.CameraSettingsState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun getCurrentDateTime(): String {
    // The pattern gives zero-padded fields and a 24-hour clock, and a new formatter per call
    // avoids sharing a SimpleDateFormat, which is not thread-safe.
    val formatter = SimpleDateFormat("yyyy년 MM월 dd일 HH:mm:ss", Locale.KOREAN)
    return formatter.format(Date())
}

fun loadCameraSettings(sharedPrefs: SharedPreferences): CameraSettingsState {
    return CameraSettingsState(
        showFrontCameraButton = sharedPrefs.getBoolean("show_front_camera", false),
        showRearCameraButton = sharedPrefs.getBoolean("show_rear_camera", false),
        showGalleryButton = sharedPrefs.getBoolean("show_gallery", false),
        showSystemCameraButton = sharedPrefs.getBoolean("show_system_camera", false),
        showSystemCameraVideoButton = false,
        showWidthScaleButton = sharedPrefs.getBoolean("show_width_scale", false),
        showPreviewButton = sharedPrefs.getBoolean("show_preview", false),
        showGallerySaveButton = sharedPrefs.getBoolean("show_gallery_save", false),
        titlePrintEnabled = sharedPrefs.getBoolean("title_print_enabled", false),
        printDateTime = sharedPrefs.getBoolean("print_datetime", true),
        overlayPrint = sharedPrefs.getBoolean("overlay_print", false)
    )
}

fun loadLogoImage(sharedPrefs: SharedPreferences): Bitmap? {
    // A null result covers three cases: no stored key, Base64 text that fails to decode, and bytes
    // that BitmapFactory cannot read as an image.
    return try {
        val logoString = sharedPrefs.getString("logo_image", null)
        if (logoString != null) {
            val decodedBytes = Base64.decode(logoString, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
}

fun determineInitialCameraDirection(
    showFrontCameraButton: Boolean,
    showRearCameraButton: Boolean,
    defaultFrontCamera: Boolean
): Boolean {
    // The result follows whichever button is the only one enabled; with both or neither enabled
    // (for example both false), defaultFrontCamera is returned.
    return when {
        showFrontCameraButton && !showRearCameraButton -> true
        !showFrontCameraButton && showRearCameraButton -> false
        else -> defaultFrontCamera
    }
}
