/*
 * Builds the admin settings screen, a Compose UI hosted by AdminActivity, together with the
 * helpers that load images, draw print headers and drive the Bluetooth printers. ImagePrintScreen
 * creates every setting as a remembered MutableState, mostly seeded from the AppSettings
 * preferences. It hands those state objects, not their values, to section composables, action
 * objects and dialogs, so a write from any of them recomposes the screen. Images come in through
 * activity-result launchers, are decoded on the IO dispatcher and are kept as Base64 strings in
 * preferences. Printing uses a socket that the printer selection callback opens and shares with
 * the three printer objects; each print routine runs its steps in a fixed order and stops at the
 * first failed step.
 */
package com.dratetia.smileprintauto

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import com.dratetia.smileprintauto.ai.AIGenerationModel
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.ClaudePromptTemplate
import com.dratetia.smileprintauto.ui.IppServerSettingsSection
import com.dratetia.smileprintauto.ui.IppStyleSelectionSection
import com.dratetia.smileprintauto.ui.BixolonPrinterSetup
import com.dratetia.smileprintauto.ui.PrinterSettingsSection
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.dratetia.smileprintauto.ai.AISettings
import com.dratetia.smileprintauto.fcm.DeviceRegistrationManager
import com.dratetia.smileprintauto.printer.BluetoothPrinterManager
import com.dratetia.smileprintauto.printer.OpenCVImageProcessor
import com.dratetia.smileprintauto.printer.WSPi450Printer
import com.dratetia.smileprintauto.printer.WoosimLibPrinter
import com.dratetia.smileprintauto.printer.WoosimPrinter
import com.dratetia.smileprintauto.ui.theme.Wspi450Theme
import com.dratetia.smileprintauto.woosim_sdk.activity.WoosimTestActivity
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Helpers for saving and loading the admin test image, and the state getters and setters
// used by the image print screen.

// 관리자 테스트 이미지 불러오기/저장 함수
private fun loadSavedTestImage(sharedPrefs: SharedPreferences): Bitmap? {
    // Reads the Base64 text stored under admin_test_image, which saveTestImage writes, and turns
    // it back into a Bitmap. A missing key gives null at once. Malformed Base64 makes
    // Base64.decode throw, and the catch turns that into a logged null. Bytes that are not an
    // image make decodeByteArray return null. ImagePrintScreen calls this once, inside remember,
    // so the saved test image appears on the first composition.
    return try {
        val savedImageBase64 = sharedPrefs.getString("admin_test_image", null)
        if (savedImageBase64 != null) {
            // Decoding with Base64.DEFAULT matches the flag saveTestImage encodes with, and
            // DEFAULT decoding accepts the line breaks that DEFAULT encoding inserts into long
            // output.
            val imageBytes = Base64.decode(savedImageBase64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        } else {
            null
        }
    } catch (e: Exception) {
        Log.e("AdminActivity", "Failed to load saved test image", e)
        null
    }
}

/**
 * Persists the bitmap as JPEG, Base64-encoded, under admin_test_image, replacing any earlier
 * image, so loadSavedTestImage can restore it on the next visit. JPEG has no alpha channel, so
 * transparent areas do not survive the round trip. apply() hands the write to a background thread,
 * so this returns before the data reaches disk. Any exception is logged and swallowed, which
 * leaves the previously stored image in place.
 */
fun saveTestImage(sharedPrefs: SharedPreferences, bitmap: Bitmap) {
    try {
        val byteArrayOutputStream = java.io.ByteArrayOutputStream()
        // Quality 80 keeps the string smaller. SharedPreferences holds every value in memory and
        // in one XML file, so a large photo makes each load of AppSettings heavier.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
        val imageBytes = byteArrayOutputStream.toByteArray()
        val imageBase64 = Base64.encodeToString(imageBytes, Base64.DEFAULT)

        sharedPrefs.edit()
            .putString("admin_test_image", imageBase64)
            .apply()

        Log.d("AdminActivity", "Test image saved: ${imageBytes.size} bytes")
    } catch (e: Exception) {
        Log.e("AdminActivity", "Failed to save test image", e)
    }
}

// 화면 상태 위임 접근 함수들
private fun getSelectedImageUri(selectedImageUri: MutableState<Uri?>): Uri? = selectedImageUri.value
/**
 * Every getter and setter in this block only reads or writes the value of the MutableState passed
 * in. Writing through a setter is what makes Compose recompose the composables that read that
 * state. The state objects are created in ImagePrintScreen, so these functions hold no state of
 * their own.
 */
fun setSelectedImageUri(selectedImageUri: MutableState<Uri?>, value: Uri?) { selectedImageUri.value = value }

fun getSelectedImageBitmap(selectedImageBitmap: MutableState<Bitmap?>): Bitmap? = selectedImageBitmap.value
fun setSelectedImageBitmap(selectedImageBitmap: MutableState<Bitmap?>, value: Bitmap?) { selectedImageBitmap.value = value }

fun getGeneratedImageBitmap(generatedImageBitmap: MutableState<Bitmap?>): Bitmap? = generatedImageBitmap.value
fun setGeneratedImageBitmap(generatedImageBitmap: MutableState<Bitmap?>, value: Bitmap?) { generatedImageBitmap.value = value }

private fun getIsLoading(isLoading: MutableState<Boolean>): Boolean = isLoading.value
fun setIsLoading(isLoading: MutableState<Boolean>, value: Boolean) { isLoading.value = value }

fun getIsSDTesting(isSDTesting: MutableState<Boolean>): Boolean = isSDTesting.value
fun setIsSDTesting(isSDTesting: MutableState<Boolean>, value: Boolean) { isSDTesting.value = value }

private fun getShowPrinterDialog(showPrinterDialog: MutableState<Boolean>): Boolean = showPrinterDialog.value
fun setShowPrinterDialog(showPrinterDialog: MutableState<Boolean>, value: Boolean) { showPrinterDialog.value = value }

fun getConnectedPrinter(connectedPrinter: MutableState<BluetoothDevice?>): BluetoothDevice? = connectedPrinter.value
/**
 * connectedPrinter holds the device picked in PrinterSelectionDialog. The print routines below
 * take its value as connectedDevice and stop with an error when it is null, without touching the
 * printer.
 */
fun setConnectedPrinter(connectedPrinter: MutableState<BluetoothDevice?>, value: BluetoothDevice?) { connectedPrinter.value = value }

fun getIsPrinting(isPrinting: MutableState<Boolean>): Boolean = isPrinting.value
fun setIsPrinting(isPrinting: MutableState<Boolean>, value: Boolean) { isPrinting.value = value }

fun getConnectionStatus(connectionStatus: MutableState<String>): String = connectionStatus.value
/**
 * connectionStatus is one free-text label shared by the printer tabs and the AI test area, so
 * whichever code writes last decides what both places show.
 */
fun setConnectionStatus(connectionStatus: MutableState<String>, value: String) { connectionStatus.value = value }

private fun getAdminPassword(adminPassword: MutableState<String>): String = adminPassword.value
fun setAdminPassword(adminPassword: MutableState<String>, value: String) { adminPassword.value = value }

fun getNewPassword(newPassword: MutableState<String>): String = newPassword.value
fun setNewPassword(newPassword: MutableState<String>, value: String) { newPassword.value = value }

fun getConfirmPassword(confirmPassword: MutableState<String>): String = confirmPassword.value
fun setConfirmPassword(confirmPassword: MutableState<String>, value: String) { confirmPassword.value = value }

private fun getShowPasswordChangeDialog(showPasswordChangeDialog: MutableState<Boolean>): Boolean = showPasswordChangeDialog.value
fun setShowPasswordChangeDialog(showPasswordChangeDialog: MutableState<Boolean>, value: Boolean) { showPasswordChangeDialog.value = value }

fun getShowFrontCamera(showFrontCamera: MutableState<Boolean>): Boolean = showFrontCamera.value
fun setShowFrontCamera(showFrontCamera: MutableState<Boolean>, value: Boolean) { showFrontCamera.value = value }

fun getShowRearCamera(showRearCamera: MutableState<Boolean>): Boolean = showRearCamera.value
fun setShowRearCamera(showRearCamera: MutableState<Boolean>, value: Boolean) { showRearCamera.value = value }

fun getShowGallery(showGallery: MutableState<Boolean>): Boolean = showGallery.value
fun setShowGallery(showGallery: MutableState<Boolean>, value: Boolean) { showGallery.value = value }

fun getShowSystemCamera(showSystemCamera: MutableState<Boolean>): Boolean = showSystemCamera.value
fun setShowSystemCamera(showSystemCamera: MutableState<Boolean>, value: Boolean) { showSystemCamera.value = value }

fun getShowSystemCameraVideo(showSystemCameraVideo: MutableState<Boolean>): Boolean = showSystemCameraVideo.value
fun setShowSystemCameraVideo(showSystemCameraVideo: MutableState<Boolean>, value: Boolean) { showSystemCameraVideo.value = value }

fun getShowWidthScale(showWidthScale: MutableState<Boolean>): Boolean = showWidthScale.value
fun setShowWidthScale(showWidthScale: MutableState<Boolean>, value: Boolean) { showWidthScale.value = value }

fun getShowPreview(showPreview: MutableState<Boolean>): Boolean = showPreview.value
fun setShowPreview(showPreview: MutableState<Boolean>, value: Boolean) { showPreview.value = value }

fun getShowGallerySave(showGallerySave: MutableState<Boolean>): Boolean = showGallerySave.value
fun setShowGallerySave(showGallerySave: MutableState<Boolean>, value: Boolean) { showGallerySave.value = value }

fun getDefaultFrontCamera(defaultFrontCamera: MutableState<Boolean>): Boolean = defaultFrontCamera.value
fun setDefaultFrontCamera(defaultFrontCamera: MutableState<Boolean>, value: Boolean) { defaultFrontCamera.value = value }

fun getServiceName(serviceName: MutableState<String>): String = serviceName.value
fun setServiceName(serviceName: MutableState<String>, value: String) { serviceName.value = value }

fun getLogoImage(logoImage: MutableState<Bitmap?>): Bitmap? = logoImage.value
fun setLogoImage(logoImage: MutableState<Bitmap?>, value: Bitmap?) { logoImage.value = value }

fun getIsEditingServiceName(isEditingServiceName: MutableState<Boolean>): Boolean = isEditingServiceName.value
fun setIsEditingServiceName(isEditingServiceName: MutableState<Boolean>, value: Boolean) { isEditingServiceName.value = value }

fun getAiSettings(aiSettings: MutableState<AISettings>): AISettings = aiSettings.value
fun setAiSettings(aiSettings: MutableState<AISettings>, value: AISettings) { aiSettings.value = value }

fun getShowAISettings(showAISettings: MutableState<Boolean>): Boolean = showAISettings.value
fun setShowAISettings(showAISettings: MutableState<Boolean>, value: Boolean) { showAISettings.value = value }

private fun getShowAPIKeyDialog(showAPIKeyDialog: MutableState<Boolean>): Boolean = showAPIKeyDialog.value
fun setShowAPIKeyDialog(showAPIKeyDialog: MutableState<Boolean>, value: Boolean) { showAPIKeyDialog.value = value }

fun getApiKeyInput(apiKeyInput: MutableState<String>): String = apiKeyInput.value
fun setApiKeyInput(apiKeyInput: MutableState<String>, value: String) { apiKeyInput.value = value }

fun getApiKeyType(apiKeyType: MutableState<String>): String = apiKeyType.value
fun setApiKeyType(apiKeyType: MutableState<String>, value: String) { apiKeyType.value = value }

fun getPromptsLoaded(promptsLoaded: MutableState<Boolean>): Boolean = promptsLoaded.value
fun setPromptsLoaded(promptsLoaded: MutableState<Boolean>, value: Boolean) { promptsLoaded.value = value }

private fun getShowPromptListDialog(showPromptListDialog: MutableState<Boolean>): Boolean = showPromptListDialog.value
fun setShowPromptListDialog(showPromptListDialog: MutableState<Boolean>, value: Boolean) { showPromptListDialog.value = value }

private fun getShowPromptEditDialog(showPromptEditDialog: MutableState<Boolean>): Boolean = showPromptEditDialog.value
fun setShowPromptEditDialog(showPromptEditDialog: MutableState<Boolean>, value: Boolean) { showPromptEditDialog.value = value }

fun getSelectedPromptForEdit(selectedPromptForEdit: MutableState<Any?>): Any? = selectedPromptForEdit.value
/**
 * selectedPromptForEdit is typed Any?, so readers must cast it. The edit dialog in
 * ImagePrintScreen uses as? ClaudePromptTemplate and shows an empty name and an unchecked switch
 * when the cast fails.
 */
fun setSelectedPromptForEdit(selectedPromptForEdit: MutableState<Any?>, value: Any?) { selectedPromptForEdit.value = value }

fun getEditingPromptText(editingPromptText: MutableState<String>): String = editingPromptText.value
fun setEditingPromptText(editingPromptText: MutableState<String>, value: String) { editingPromptText.value = value }

fun getEditingSystemPrompt(editingSystemPrompt: MutableState<String>): String = editingSystemPrompt.value
fun setEditingSystemPrompt(editingSystemPrompt: MutableState<String>, value: String) { editingSystemPrompt.value = value }

private fun getShowPromptSelectionDialog(showPromptSelectionDialog: MutableState<Boolean>): Boolean = showPromptSelectionDialog.value
fun setShowPromptSelectionDialog(showPromptSelectionDialog: MutableState<Boolean>, value: Boolean) { showPromptSelectionDialog.value = value }

fun getClaudeTestResult(claudeTestResult: MutableState<String>): String = claudeTestResult.value
fun setClaudeTestResult(claudeTestResult: MutableState<String>, value: String) { claudeTestResult.value = value }

/**
 * Starts test-image selection. On API 33 and later it goes straight to the photo picker, which
 * needs no storage permission. Below 33 it opens the legacy picker only if READ_EXTERNAL_STORAGE
 * is already granted. Otherwise it requests that permission, and the permission launcher's
 * callback in ImagePrintScreen opens the legacy picker once the permission is granted. A denial
 * ends the flow with no message to the user.
 */
internal fun checkPermissionAndSelectImage(
    context: android.content.Context,
    permissionLauncher: androidx.activity.result.ActivityResultLauncher<String>,
    photoPickerLauncher: androidx.activity.result.ActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest>,
    legacyGalleryLauncher: androidx.activity.result.ActivityResultLauncher<String>
) {
    // Android 13+ (API 33) 이상은 Photo Picker 사용 - 권한 불필요
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        // selectImageFromGallery checks the SDK level again, so on this branch it always launches
        // the photo picker.
        selectImageFromGallery(photoPickerLauncher, legacyGalleryLauncher)
    } else {
        // Android 12 이하는 기존 방식 사용 - 권한 필요
        when {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED -> {
                selectImageFromGallery(photoPickerLauncher, legacyGalleryLauncher)
            }
            else -> {
                // 권한 요청
                permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
    }
}

/**
 * Picks the launcher by SDK level alone and checks no permission itself;
 * checkPermissionAndSelectImage handles the permission before it calls this. ImageOnly limits the
 * photo picker to images, so video URIs never reach the bitmap decoder.
 */
private fun selectImageFromGallery(
    photoPickerLauncher: androidx.activity.result.ActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest>,
    legacyGalleryLauncher: androidx.activity.result.ActivityResultLauncher<String>
) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        // Android 13+ (API 33) - 새로운 Photo Picker 사용 (권한 불필요)
        photoPickerLauncher.launch(
            androidx.activity.result.PickVisualMediaRequest(
                ActivityResultContracts.PickVisualMedia.ImageOnly
            )
        )
    } else {
        // Android 12 이하 - 기존 방식 (권한 필요)
        legacyGalleryLauncher.launch("image/*")
    }
}

/**
 * Callers pass the composition-bound scope from rememberCoroutineScope. Leaving the screen
 * therefore cancels the load, and onSuccess never runs; the finally block still calls
 * onLoading(false) during that cancellation.
 */
private fun loadImageFromUri(
    contentResolver: android.content.ContentResolver,
    uri: Uri,
    onLoading: (Boolean) -> Unit,
    onSuccess: (Bitmap) -> Unit,
    onError: () -> Unit,
    coroutineScope: CoroutineScope
) {
    // onLoading(true) runs on the caller's dispatcher before decoding moves to IO. An
    // IOException or a null bitmap reaches onError. onLoading(false) runs in finally whatever
    // the outcome, so the loading flag is cleared even when another exception escapes.
    coroutineScope.launch {
        onLoading(true)
        try {
            // withContext로 IO 스레드에서 이미지 로드
            val bitmap = withContext(Dispatchers.IO) {
                // openInputStream returns null when the provider has no stream. Through ?. the
                // result is then null and onError runs, exactly as for a stream that BitmapFactory
                // cannot decode. use closes the stream even when decoding throws. Decoding is at
                // full resolution with no sampling, so a large photo yields an equally large
                // bitmap.
                contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }

            // 성공 시 처리
            if (bitmap != null) onSuccess(bitmap) else onError()

        } catch (e: IOException) {
            // 파일을 읽을 수 없을 때
            onError()
        } finally {
            // 로딩 종료
            onLoading(false)
        }
    }

}

/**
 * Draws a header for printing on a white canvas 384 pixels wide. It holds either the logo, scaled
 * to 60 pixels high and centred, or callName in bold 24 px text. Below that come a rule and the
 * current date and time in Korean format. The canvas uses RGB_565, which has no alpha, so
 * transparent logo pixels blend onto the white fill drawn first.
 */
private fun createHeaderBitmap(callName: String, logoBitmap: Bitmap?): Bitmap {
    val totalWidth = 384  // 고정 프린터 너비
    val sidePadding = 20
    val contentWidth = totalWidth - (sidePadding * 2)
    
    // 헤더 높이 계산 (로고 또는 제목 + 날짜 시간)
    val logoHeight = if (logoBitmap != null) 80 else 60
    val dateTimeHeight = 25
    // Heights follow from the parts. With a logo the total is 20 + 80 + 25 + 20 = 145; without one
    // it is 20 + 60 + 25 + 20 = 125. logoHeight reserves room for the drawn content plus the gap
    // below it.
    val totalHeight = sidePadding + logoHeight + dateTimeHeight + sidePadding
    
    // RGB_565 uses two bytes per pixel, half of ARGB_8888. The 145-pixel header therefore takes
    // 384 × 145 × 2 = 111,360 bytes.
    val headerBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.RGB_565)
    val canvas = Canvas(headerBitmap)
    
    // 배경 색상 설정 (흰색)
    canvas.drawColor(Color.WHITE)
    
    val paint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
    }
    
    var currentY = sidePadding.toFloat()
    
    // 로고 또는 제목 그리기
    if (logoBitmap != null) {
        // 로고 이미지 그리기 (중앙 정렬)
        val softwareLogo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            logoBitmap.config == Bitmap.Config.HARDWARE) {
            // A software Canvas cannot draw a Config.HARDWARE bitmap, so such a logo is first
            // copied to ARGB_8888. copy returns null when it fails, and then the original bitmap
            // is passed on unchanged.
            logoBitmap.copy(Bitmap.Config.ARGB_8888, false) ?: logoBitmap
        } else {
            logoBitmap
        }
        val scaledHeight = 60  // 로고 높이 고정
        val logoAspectRatio = softwareLogo.width.toFloat() / softwareLogo.height.toFloat()
        // Width follows the aspect ratio. A 200 × 100 logo gives a ratio of 2.0 and a width of
        // 120, so leftMargin is (384 − 120) / 2 = 132. A logo wider than 6.4:1 scales past 384
        // pixels, gets a negative margin, and the canvas clips it on both sides.
        val scaledWidth = (scaledHeight * logoAspectRatio).toInt()
        
        val scaledLogo = Bitmap.createScaledBitmap(
            softwareLogo,
            scaledWidth,
            scaledHeight,
            true
        )
        
        val leftMargin = (totalWidth - scaledWidth) / 2f
        canvas.drawBitmap(scaledLogo, leftMargin, currentY, paint)
        // After the logo, currentY is 20 + 60 + 10 = 90. The rule lands at 90 and the date
        // baseline at 112, both inside the 145-pixel height.
        currentY += scaledHeight + 10
    } else {
        // 로고가 없으면 제목 텍스트 그리기
        paint.textSize = 24f
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        val textBounds = android.graphics.Rect()
        paint.getTextBounds(callName, 0, callName.length, textBounds)
        val textX = (totalWidth - textBounds.width()) / 2f
        // drawText positions text by its baseline, so the title baseline sits at currentY + 30 =
        // 50. Centring uses the measured bounds width; a name wider than 384 pixels starts left of
        // zero and is clipped.
        canvas.drawText(callName, textX, currentY + 30, paint)
        // Without a logo the rule lands at 70 and the date baseline at 92, inside the 125-pixel
        // height.
        currentY += 50f
    }
    
    // 구분선
    paint.strokeWidth = 1f
    // The rule runs from x = 20 to x = 364, leaving the side padding free on both ends.
    canvas.drawLine(sidePadding.toFloat(), currentY, (totalWidth - sidePadding).toFloat(), currentY, paint)
    currentY += 10f
    
    // 출력 날짜와 시간 (한국어 형식)
    val dateTimeFormat = SimpleDateFormat("yyyy년 MM월 dd일 HH:mm", Locale.KOREA)
    // Date() is read while the header is drawn, so the printed time is when the header was built,
    // not when the photo was taken.
    val printDateTime = dateTimeFormat.format(Date())
    
    paint.textSize = 12f
    paint.typeface = Typeface.DEFAULT
    val dateTimeBounds = android.graphics.Rect()
    paint.getTextBounds(printDateTime, 0, printDateTime.length, dateTimeBounds)
    val dateTimeX = (totalWidth - dateTimeBounds.width()) / 2f
    // 12 px text with its baseline at currentY + 12 stays within the 25-pixel dateTimeHeight
    // reserved for this line.
    canvas.drawText(printDateTime, dateTimeX, currentY + 12, paint)
    
    return headerBitmap
}


/**
 * 사진 Bitmap 생성
 */
private fun createPhotoBitmap(photoBitmap: Bitmap, adjustedScale: Float): Bitmap {
    // Scales both sides by adjustedScale with bilinear filtering; for example 1000 × 800 at 0.6
    // becomes 600 × 480. toInt() truncates, so a scale small enough to round a side down to 0
    // makes createScaledBitmap throw.
    val scaledPhotoWidth = (photoBitmap.width * adjustedScale).toInt()
    val scaledPhotoHeight = (photoBitmap.height * adjustedScale).toInt()
    return Bitmap.createScaledBitmap(photoBitmap, scaledPhotoWidth, scaledPhotoHeight, true)
}

/**
 * 관리자 화면. 키오스크의 비밀번호 대화상자와 IPP 서버 알림에서 열린다.
 */
class AdminActivity : ComponentActivity() {
    /**
     * Hosts only the Compose screen. All screen state lives in ImagePrintScreen's remember calls,
     * so on recreation, such as a rotation, everything except the selected tab is rebuilt from
     * SharedPreferences and the fixed defaults.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Wspi450Theme {
                ImagePrintScreen()
            }
        }
    }
}

/** 관리자 화면의 섹션 (탭 하나에 하나씩) */
internal val adminSections = listOf("테스트 이미지", "프린터", "인쇄 품질", "IPP", "키오스크 설정", "기기 정보", "AI")

/**
 * 관리자 화면: 조각 클래스들이 받는 상태를 기억하고, 런처를 등록하고, 섹션별로 구성한다.
 */
@Composable
fun ImagePrintScreen() {
    // State below is created once with remember. The kiosk settings are seeded from AppSettings;
    // the print quality values start from fixed literals. Section composables and action objects
    // receive the MutableState objects themselves, so they read and write the same instances this
    // function renders. Only selectedSection uses rememberSaveable. Everything else is recreated
    // with the activity, which loses unsaved edits such as a half-typed password.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // AppSettings, opened in MODE_PRIVATE, is the file whose keys the kiosk side also reads, as
    // the comment below says. Renaming a key here would separate the two sides.
    val sharedPrefs = remember { context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE) }

    // 테스트 이미지
    val selectedImageUri = remember { mutableStateOf<Uri?>(null) }
    // Restores the last saved test image. A decode failure leaves the value null, and the tab
    // shows its placeholder text.
    val selectedImageBitmap = remember { mutableStateOf(loadSavedTestImage(sharedPrefs)) }
    val generatedImageBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val isLoading = remember { mutableStateOf(false) }

    // 키오스크 설정 (키와 기본값은 키오스크가 읽는 것과 같다)
    val logoImage = remember { mutableStateOf(loadLogoImage(sharedPrefs)) }
    val isEditingServiceName = remember { mutableStateOf(false) }
    val serviceName = remember { mutableStateOf(sharedPrefs.getString("service_name", "즐거운 사진 서비스") ?: "") }
    val showPasswordChangeDialog = remember { mutableStateOf(false) }
    val showFrontCamera = remember { mutableStateOf(sharedPrefs.getBoolean("show_front_camera", false)) }
    val showRearCamera = remember { mutableStateOf(sharedPrefs.getBoolean("show_rear_camera", false)) }
    val showGallery = remember { mutableStateOf(sharedPrefs.getBoolean("show_gallery", false)) }
    val showSystemCamera = remember { mutableStateOf(sharedPrefs.getBoolean("show_system_camera", false)) }
    val showSystemCameraVideo = remember { mutableStateOf(sharedPrefs.getBoolean("show_system_camera_video", false)) }
    val showWidthScale = remember { mutableStateOf(sharedPrefs.getBoolean("show_width_scale", false)) }
    val showPreview = remember { mutableStateOf(sharedPrefs.getBoolean("show_preview", false)) }
    val showGallerySave = remember { mutableStateOf(sharedPrefs.getBoolean("show_gallery_save", false)) }
    val titlePrintEnabled = remember { mutableStateOf(sharedPrefs.getBoolean("title_print_enabled", false)) }
    val printDateTime = remember { mutableStateOf(sharedPrefs.getBoolean("print_datetime", true)) }
    val overlayPrint = remember { mutableStateOf(sharedPrefs.getBoolean("overlay_print", false)) }
    val autoRotateLandscape = remember { mutableStateOf(sharedPrefs.getBoolean("auto_rotate_landscape", false)) }
    val footerPrintEnabled = remember { mutableStateOf(sharedPrefs.getBoolean("footer_print_enabled", false)) }
    val footerUrl = remember { mutableStateOf(sharedPrefs.getString("footer_url", "") ?: "") }
    val footerDescription = remember { mutableStateOf(sharedPrefs.getString("footer_description", "") ?: "") }
    val bixolonDensity = remember { mutableStateOf(sharedPrefs.getInt("bixolon_density", 10)) }
    // woosim_density falls back to the stored bixolon_density, and only then to 11. A device that
    // has saved only the Bixolon density therefore starts both sliders at the same value.
    val woosimDensity = remember { mutableStateOf(sharedPrefs.getInt("woosim_density", sharedPrefs.getInt("bixolon_density", 11))) }
    val woosimBrightnessOffset = remember { mutableStateOf(sharedPrefs.getFloat("woosim_brightness_offset", -10f)) }
    val woosimContrastLevel = remember { mutableStateOf(sharedPrefs.getFloat("woosim_contrast_level", 1.2f)) }
    val woosimThreshold = remember { mutableStateOf(sharedPrefs.getInt("woosim_threshold", 128)) }
    val defaultFrontCamera = remember { mutableStateOf(sharedPrefs.getBoolean("default_front_camera", false)) }
    // The chips on the kiosk tab write only 80 or 113, but any stored integer is shown as it is in
    // the label.
    val paperWidthMm = remember { mutableStateOf(sharedPrefs.getInt("paper_width_mm", 113)) }
    val woosimPrintMode = remember { mutableStateOf(sharedPrefs.getString("woosim_print_mode", "fast") ?: "fast") }

    // 관리자 비밀번호
    val adminPassword = remember { mutableStateOf(sharedPrefs.getString("admin_password", "1234") ?: "1234") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }

    // 프린터 (Bluetooth 선택)
    val bluetoothManager = remember { BluetoothPrinterManager.getInstance(context) }
    val showPrinterDialog = remember { mutableStateOf(false) }
    val connectedPrinter = remember { mutableStateOf<BluetoothDevice?>(null) }
    val isPrinting = remember { mutableStateOf(false) }
    val connectionStatus = remember { mutableStateOf("연결 안 됨") }

    // 인쇄 품질 (선택한 프린터 타입과 품질 설정으로 테스트 이미지 인쇄)
    val woosimPrinter = remember { WoosimPrinter() }
    val woosimLibPrinter = remember { WoosimLibPrinter() }
    val wspPrinter = remember { WSPi450Printer() }
    val openCVProcessor = remember { OpenCVImageProcessor(context) }
    // printerType starts from the stored printer_type value. Each device selection overwrites it
    // in memory with detectPrinterType's result, and this screen never writes that back to
    // preferences.
    val printerType = remember { mutableStateOf(sharedPrefs.getString("printer_type", "WOOSIM") ?: "WOOSIM") }
    val showSettings = remember { mutableStateOf(true) }
    // printSettings starts false. In the print routines below, true adds a text block describing
    // the settings before the image is printed.
    val printSettings = remember { mutableStateOf(false) }
    val widthScale = remember { mutableStateOf(1.0f) }
    val autoWidthCalculation = remember { mutableStateOf(false) }
    val threshold = remember { mutableStateOf(128) }
    val selectedDensity = remember { mutableStateOf(WoosimLibPrinter.ImageDensity.NORMAL) }
    val dithering = remember { mutableStateOf(false) }
    val useAdvancedProcessing = remember { mutableStateOf(false) }
    val useBmp24HighQuality = remember { mutableStateOf(false) }
    val bmp24UseMaxWidth = remember { mutableStateOf(true) }
    val bmp24CustomWidth = remember { mutableStateOf(832) }
    val bmp24EnhanceQuality = remember { mutableStateOf(true) }
    val bmp24ContrastLevel = remember { mutableStateOf(1.2f) }
    val bmp24BrightnessOffset = remember { mutableStateOf(-10f) }
    val bmp24EnableDithering = remember { mutableStateOf(true) }
    val bmp24Threshold = remember { mutableStateOf(128) }
    val bmp24PrintDensity = remember { mutableStateOf(7) }
    val bmp24FeedLines = remember { mutableStateOf(3) }
    val bmp24UseWoosimAPI = remember { mutableStateOf(true) }
    val bmp24ForcePageMode = remember { mutableStateOf(false) }
    val enableSupersampling = remember { mutableStateOf(true) }
    val supersamplingFactor = remember { mutableStateOf(2.0f) }
    val enableLanczosDownsampling = remember { mutableStateOf(true) }
    val enableAdaptiveThreshold = remember { mutableStateOf(true) }
    val enableAtkinsonDithering = remember { mutableStateOf(false) }
    val enableEdgeEnhancement = remember { mutableStateOf(true) }
    val enableThermalOptimization = remember { mutableStateOf(true) }
    val edgeStrength = remember { mutableStateOf(1.5f) }
    val gammaCorrection = remember { mutableStateOf(0.7f) }
    val contrastEnhancement = remember { mutableStateOf(1.3f) }
    val useOpenCVProcessing = remember { mutableStateOf(false) }
    val openCVNoiseReduction = remember { mutableStateOf(true) }
    val openCVNoiseStrength = remember { mutableStateOf(3f) }
    val openCVSharpen = remember { mutableStateOf(true) }
    val openCVSharpenStrength = remember { mutableStateOf(1.5f) }
    val openCVCLAHE = remember { mutableStateOf(true) }
    val openCVCLAHEClipLimit = remember { mutableStateOf(2.0) }
    val openCVMorphology = remember { mutableStateOf(true) }
    val openCVMorphologyType = remember { mutableStateOf(OpenCVImageProcessor.MorphType.OPEN) }
    val openCVBilateralFilter = remember { mutableStateOf(true) }
    val openCVEdgePreserving = remember { mutableStateOf(true) }

    // AI
    val aiManager = remember { AIManager(context) }
    // aiSettings is loaded once. Every change below goes through copy(), so the state receives a
    // new object and Compose sees a changed value instead of a mutated one.
    val aiSettings = remember { mutableStateOf(aiManager.loadAISettings()) }
    val showAPIKeyDialog = remember { mutableStateOf(false) }
    val apiKeyInput = remember { mutableStateOf("") }
    val apiKeyType = remember { mutableStateOf("") }
    val isSDTesting = remember { mutableStateOf(false) }
    val promptsLoaded = remember { mutableStateOf(false) }
    val showPromptListDialog = remember { mutableStateOf(false) }
    val showPromptEditDialog = remember { mutableStateOf(false) }
    val showPromptSelectionDialog = remember { mutableStateOf(false) }
    val selectedPromptForEdit = remember { mutableStateOf<Any?>(null) }
    val editingPromptText = remember { mutableStateOf("") }
    val editingSystemPrompt = remember { mutableStateOf("") }
    val claudeTestResult = remember { mutableStateOf("") }

    // 기기 정보
    val deviceId = remember { mutableStateOf("") }
    // The location is read synchronously from DeviceRegistrationManager at first composition.
    // locationInput starts as a copy of it and only flows back through SaveLocationAction.
    val deviceLocation = remember { mutableStateOf(DeviceRegistrationManager.getDeviceLocation(context)) }
    val isEditingLocation = remember { mutableStateOf(false) }
    val locationInput = remember { mutableStateOf(deviceLocation.value) }
    // LaunchedEffect(Unit) runs loadDeviceId once when the screen enters composition and is
    // cancelled if the screen leaves first. Until then the ID label shows an empty value.
    LaunchedEffect(Unit) { loadDeviceId(context, deviceId) }

    // 런처: 사진 선택기(API 33+), 갤러리(이전 버전), 저장소 권한, 로고 선택기
    val photoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            selectedImageUri.value = uri
            loadImageFromUri(
                context.contentResolver,
                uri,
                PhotoPickerLoadingCallback(isLoading),
                PhotoPickerImageCallback(selectedImageBitmap, sharedPrefs),
                PhotoPickerLoadFailed(context),
                coroutineScope
            )
        }
    }
    // This is the same flow as the photo picker, for the GetContent contract used below API 33.
    // Both launchers must be registered here because checkPermissionAndSelectImage chooses between
    // them at run time.
    val legacyGalleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedImageUri.value = uri
            loadImageFromUri(
                context.contentResolver,
                uri,
                LegacyGalleryLoadingCallback(isLoading),
                LegacyGalleryImageCallback(selectedImageBitmap, sharedPrefs),
                LegacyGalleryLoadFailed(context),
                coroutineScope
            )
        }
    }
    // Only the legacy path ever asks for permission, so a grant here opens the legacy picker
    // directly. A denial does nothing.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            legacyGalleryLauncher.launch("image/*")
        }
    }
    // The logo is saved to logo_image before the state is updated, so the stored copy and the logo
    // on screen agree. It shares isLoading with the test image, so the progress bar on the test
    // tab also shows a logo load.
    val logoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            loadImageFromUri(
                context.contentResolver,
                uri,
                PhotoPickerLoadingCallback(isLoading),
                { bitmap ->
                    saveLogoImage(sharedPrefs, bitmap)
                    logoImage.value = bitmap
                },
                PhotoPickerLoadFailed(context),
                coroutineScope
            )
        }
    }

    // The AI test picks its own image and runs runAiTest in the composition-bound scope. Leaving
    // the screen cancels that coroutine.
    val aiTestLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            coroutineScope.launch {
                runAiTest(context, uri, aiManager, isLoading, connectionStatus, selectedImageBitmap, sharedPrefs)
            }
        }
    }

    // remember with no keys builds settingsContent only once. It stays current because it holds
    // the MutableState objects rather than their values; replacing one of those objects would
    // leave it reading the old one.
    val settingsContent = remember {
        ImagePrintScreenSettingsContent(
            logoImage,
            logoPickerLauncher,
            sharedPrefs,
            isEditingServiceName,
            serviceName,
            context,
            showPasswordChangeDialog,
            coroutineScope,
            showFrontCamera,
            showRearCamera,
            showGallery,
            showSystemCamera,
            showSystemCameraVideo,
            showWidthScale,
            showPreview,
            showGallerySave,
            titlePrintEnabled,
            printDateTime,
            overlayPrint,
            autoRotateLandscape,
            footerPrintEnabled,
            footerUrl,
            footerDescription,
            bixolonDensity,
            woosimDensity,
            woosimBrightnessOffset,
            woosimContrastLevel,
            woosimThreshold,
            defaultFrontCamera
        )
    }

    // rememberSaveable keeps the tab index across configuration changes. The index is used to look
    // up adminSections, so it has to stay below the size of that list.
    var selectedSection by rememberSaveable { mutableStateOf(0) }
    Column(modifier = Modifier.fillMaxSize()) {
        Text(
            text = "관리자 설정",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(16.dp)
        )
        ScrollableTabRow(
            selectedTabIndex = selectedSection,
            edgePadding = 8.dp
        ) {
            adminSections.forEachIndexed { index, title ->
                Tab(
                    selected = selectedSection == index,
                    onClick = { selectedSection = index },
                    text = { Text(title) }
                )
            }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Branches are chosen by label rather than by index, so each string in adminSections
            // must match a branch here exactly. A label with no matching branch renders an empty
            // tab.
            when (adminSections[selectedSection]) {
                "테스트 이미지" -> {
                    Text(
                        text = "테스트 이미지",
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Image returns Unit, so let yields a non-null result whenever a bitmap
                    // exists. The ?: fallback text therefore appears only when the bitmap is null.
                    selectedImageBitmap.value?.let {
                        Image(
                            bitmap = it.asImageBitmap(),
                            contentDescription = "테스트 이미지",
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(200.dp)
                        )
                    } ?: Text("선택된 이미지 없음")
                    if (isLoading.value) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    Row {
                        Button(
                            onClick = CheckPermissionAndSelectImageAction(
                                context,
                                permissionLauncher,
                                photoPickerLauncher,
                                legacyGalleryLauncher
                            )
                        ) {
                            Text("이미지 선택")
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        OutlinedButton(
                            onClick = ClearSelectedImageAction(sharedPrefs, context, selectedImageBitmap, selectedImageUri)
                        ) {
                            Text("이미지 초기화")
                        }
                    }
                    // This block appears only after AI code has written generatedImageBitmap. Both
                    // buttons receive the bitmap captured in this composition along with the
                    // states they affect.
                    generatedImageBitmap.value?.let {
                        Text(
                            text = "생성된 이미지",
                            style = MaterialTheme.typography.titleSmall
                        )
                        Image(
                            bitmap = it.asImageBitmap(),
                            contentDescription = "생성된 이미지",
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(200.dp)
                        )
                        Row {
                            Button(
                                onClick = SetGeneratedAsOriginal(
                                    it,
                                    context,
                                    selectedImageBitmap,
                                    generatedImageBitmap,
                                    sharedPrefs
                                )
                            ) {
                                Text("원본으로 설정")
                            }
                            Spacer(modifier = Modifier.width(8.dp))
                            OutlinedButton(onClick = DeleteGeneratedImage(context, generatedImageBitmap)) {
                                Text("삭제")
                            }
                        }
                    }
                }
                "프린터" -> {
                    // Shows the name of the selected device and the status text that the selection
                    // callback below writes.
                    Text("Bluetooth 프린터: ${connectedPrinter.value?.name ?: "선택 안 됨"} (${connectionStatus.value})")
                    Row {
                        Button(onClick = { setShowPrinterDialog(showPrinterDialog, true) }) {
                            Text("프린터 선택")
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        OutlinedButton(
                            onClick = {
                                context.startActivity(Intent(context, WoosimTestActivity::class.java))
                            }
                        ) {
                            Text("Woosim 테스트 화면")
                        }
                    }
                    HorizontalDivider()
                    // These two sections receive the current bitmap value, not the state, so they
                    // pick up a new image when this tab recomposes.
                    PrinterSettingsSection(selectedImageBitmap.value)
                    BixolonPrinterSetup(testBitmap = selectedImageBitmap.value)
                }
                "인쇄 품질" -> {
                    Text(
                        text = "Bluetooth 프린터: ${connectedPrinter.value?.name ?: "선택 안 됨"} · " +
                            "${readPrinterType(printerType)} (${connectionStatus.value})"
                    )
                    Card(modifier = Modifier.fillMaxWidth()) {
                        // ImagePrintScreenColumnContent returns a function that is invoked with
                        // the Card's ColumnScope. Because it is given the state objects, its
                        // controls write straight into the values that the print buttons below
                        // read.
                        ImagePrintScreenColumnContent(
                            showSettings,
                            widthScale,
                            autoWidthCalculation,
                            selectedImageBitmap,
                            selectedDensity,
                            threshold,
                            dithering,
                            useAdvancedProcessing,
                            useBmp24HighQuality,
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
                            bmp24ForcePageMode,
                            enableSupersampling,
                            supersamplingFactor,
                            enableLanczosDownsampling,
                            enableAdaptiveThreshold,
                            enableAtkinsonDithering,
                            enableEdgeEnhancement,
                            enableThermalOptimization,
                            edgeStrength,
                            gammaCorrection,
                            contrastEnhancement,
                            useOpenCVProcessing,
                            openCVNoiseReduction,
                            openCVNoiseStrength,
                            openCVSharpen,
                            openCVSharpenStrength,
                            openCVCLAHE,
                            openCVCLAHEClipLimit,
                            openCVMorphology,
                            openCVMorphologyType,
                            openCVBilateralFilter,
                            openCVEdgePreserving,
                            titlePrintEnabled,
                            sharedPrefs,
                            printSettings
                        )(this)
                    }
                    // Disabled while isPrinting is true, so this button cannot start a second job
                    // on the shared socket. ImagePrintClickAction receives the column scope and
                    // every setting and printer object the print routines need.
                    Button(
                        onClick = ImagePrintClickAction(
                            this,
                            selectedImageBitmap,
                            coroutineScope,
                            bluetoothManager,
                            woosimPrinter,
                            woosimLibPrinter,
                            wspPrinter,
                            printerType,
                            connectedPrinter,
                            titlePrintEnabled,
                            serviceName,
                            logoImage,
                            isPrinting,
                            connectionStatus,
                            context,
                            widthScale,
                            threshold,
                            selectedDensity,
                            dithering,
                            useAdvancedProcessing,
                            printSettings
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isPrinting.value
                    ) {
                        Text("테스트 이미지 인쇄")
                    }
                    OutlinedButton(
                        onClick = ImagePrintTestAction(
                            coroutineScope,
                            woosimPrinter,
                            woosimLibPrinter,
                            wspPrinter,
                            context,
                            isPrinting,
                            connectionStatus,
                            printerType
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isPrinting.value
                    ) {
                        Text("테스트 페이지 인쇄")
                    }
                    // The two extra print buttons exist only while a test image is set. Each
                    // onClick captures the bitmap from this composition, so a print uses the image
                    // that was on screen when the button was tapped.
                    selectedImageBitmap.value?.let { bitmap ->
                        OutlinedButton(
                            onClick = {
                                coroutineScope.launch {
                                    // The job runs in the composition-bound scope, so leaving the
                                    // screen can cancel it at its next suspension point.
                                    printImageWithSettings(
                                        woosimLibPrinter,
                                        context,
                                        bitmap,
                                        isPrinting,
                                        connectionStatus,
                                        enableSupersampling,
                                        supersamplingFactor,
                                        enableLanczosDownsampling,
                                        enableAdaptiveThreshold,
                                        enableAtkinsonDithering,
                                        enableEdgeEnhancement,
                                        enableThermalOptimization,
                                        gammaCorrection,
                                        contrastEnhancement,
                                        threshold,
                                        edgeStrength,
                                        widthScale,
                                        selectedDensity,
                                        dithering,
                                        printSettings
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isPrinting.value
                        ) {
                            Text("고급 처리 인쇄")
                        }
                        OutlinedButton(
                            onClick = {
                                coroutineScope.launch {
                                    printWithOpenCv(
                                        woosimLibPrinter,
                                        context,
                                        openCVProcessor,
                                        bitmap,
                                        isPrinting,
                                        connectionStatus,
                                        openCVNoiseReduction,
                                        openCVNoiseStrength,
                                        openCVSharpen,
                                        openCVSharpenStrength,
                                        openCVCLAHE,
                                        openCVCLAHEClipLimit,
                                        openCVMorphology,
                                        openCVMorphologyType,
                                        openCVBilateralFilter,
                                        openCVEdgePreserving,
                                        printSettings,
                                        widthScale,
                                        threshold,
                                        selectedDensity,
                                        dithering
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isPrinting.value
                        ) {
                            Text("OpenCV 처리 인쇄")
                        }
                    }
                }
                "IPP" -> {
                    IppServerSettingsSection()
                    IppStyleSelectionSection()
                }
                "AI" -> AiSection(
                    aiManager = aiManager,
                    aiSettings = aiSettings,
                    context = context,
                    coroutineScope = coroutineScope,
                    sharedPrefs = sharedPrefs,
                    selectedImageBitmap = selectedImageBitmap,
                    generatedImageBitmap = generatedImageBitmap,
                    isLoading = isLoading,
                    connectionStatus = connectionStatus,
                    isSDTesting = isSDTesting,
                    apiKeyType = apiKeyType,
                    apiKeyInput = apiKeyInput,
                    showAPIKeyDialog = showAPIKeyDialog,
                    promptsLoaded = promptsLoaded,
                    showPromptListDialog = showPromptListDialog,
                    showPromptSelectionDialog = showPromptSelectionDialog,
                    claudeTestResult = claudeTestResult,
                    aiTestLauncher = aiTestLauncher
                )
                "키오스크 설정" -> {
                    // settingsContent renders the kiosk toggles. The chips below persist their
                    // choice through action objects that hold sharedPrefs and update the state
                    // shown in the labels above them.
                    settingsContent.Content()
                    HorizontalDivider()
                    Text("용지 폭: ${paperWidthMm.value}mm")
                    Row {
                        FilterChip(
                            selected = paperWidthMm.value == 80,
                            onClick = SetPaperWidth80mmAction(sharedPrefs, paperWidthMm),
                            label = { Text("80mm") }
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        FilterChip(
                            selected = paperWidthMm.value == 113,
                            onClick = SetPaperWidth113mmAction(sharedPrefs, paperWidthMm),
                            label = { Text("113mm") }
                        )
                    }
                    Text("Woosim 인쇄 모드: ${woosimPrintMode.value}")
                    Row {
                        FilterChip(
                            selected = woosimPrintMode.value == "fast",
                            onClick = SetWoosimFastModeAction(sharedPrefs, woosimPrintMode),
                            label = { Text("빠른 모드") }
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        FilterChip(
                            selected = woosimPrintMode.value == "stable",
                            onClick = SetWoosimStableModeAction(sharedPrefs, woosimPrintMode),
                            label = { Text("안정 모드") }
                        )
                    }
                }
                "기기 정보" -> {
                    Text(
                        text = "기기 정보",
                        style = MaterialTheme.typography.titleMedium
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "기기 ID: ${deviceId.value}",
                            modifier = Modifier.weight(1f)
                        )
                        TextButton(onClick = CopyDeviceIdAction(context, deviceId)) {
                            Text("복사")
                        }
                    }
                    // Editing replaces the location row with a text field. The 편집 button copies
                    // the current location into locationInput first, so each edit starts from the
                    // stored value and not from earlier unsaved text.
                    if (isEditingLocation.value) {
                        OutlinedTextField(
                            value = locationInput.value,
                            onValueChange = UpdateLocationInputAction(locationInput),
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("설치 위치") }
                        )
                        Button(
                            onClick = SaveLocationAction(
                                coroutineScope,
                                context,
                                locationInput,
                                deviceLocation,
                                isEditingLocation
                            )
                        ) {
                            Text("위치 저장")
                        }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "설치 위치: ${deviceLocation.value}",
                                modifier = Modifier.weight(1f)
                            )
                            TextButton(
                                onClick = {
                                    locationInput.value = deviceLocation.value
                                    isEditingLocation.value = true
                                }
                            ) {
                                Text("편집")
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed only while showPrinterDialog is true. Both dismissal and a selection
    // set the flag to false, which removes the dialog and its remembered state from composition.
    if (showPrinterDialog.value) {
        PrinterSelectionDialog(
            bluetoothManager = bluetoothManager,
            onDismiss = { setShowPrinterDialog(showPrinterDialog, false) }
        ) { device ->
            setConnectedPrinter(connectedPrinter, device)
            // The status first shows 선택됨, then 연결됨 or 연결 실패 once the coroutine finishes, so the
            // dialog callback returns without waiting for the connection.
            setConnectionStatus(connectionStatus, "선택됨")
            setShowPrinterDialog(showPrinterDialog, false)
            // detectPrinterType returns only WOOSIMLIB or WSP. After any selection,
            // getActivePrinter therefore resolves to WoosimLibPrinter or WSPi450Printer, never to
            // WoosimPrinter.
            writePrinterType(printerType, detectPrinterType(device))
            // 선택한 프린터에 연결하고 (공유 연결이 이미 열려 있으면 그대로 쓴다) 그 소켓을 인쇄 경로의 프린터들에 넘긴다
            coroutineScope.launch {
                val connected = bluetoothManager.isConnected() || bluetoothManager.connectToPrinter(device)
                val socket = if (connected) bluetoothManager.getBluetoothSocket() else null
                if (socket != null) {
                    // The two stream-based printers get the same OutputStream, and the library
                    // printer gets the socket itself. A failed connection leaves whatever streams
                    // they held before.
                    woosimPrinter.setOutputStream(socket.outputStream)
                    wspPrinter.setOutputStream(socket.outputStream)
                    woosimLibPrinter.setBluetoothSocket(socket)
                }
                setConnectionStatus(connectionStatus, if (socket != null) "연결됨" else "연결 실패")
            }
        }
    }
    if (showAPIKeyDialog.value) {
        ApiKeyDialog(aiManager, aiSettings, apiKeyType, apiKeyInput, showAPIKeyDialog)
    }
    if (showPromptListDialog.value) {
        // The prompt list is fetched again from aiManager each time this block recomposes, so
        // changes saved elsewhere show up when the dialog redraws.
        val claudePrompts = aiManager.getAllClaudePrompts()
        AlertDialog(
            onDismissRequest = PromptListDismissListener(showPromptListDialog),
            title = { Text("Claude 프롬프트 목록") },
            text = {
                LazyColumn(modifier = Modifier.height(400.dp)) {
                    item {
                        // ClaudePromptCountHeader and ClaudePromptListContent both return
                        // functions that are invoked with the lazy item or list scope. The list
                        // content receives the two edit text states and the edit-dialog flag along
                        // with the prompts.
                        ClaudePromptCountHeader(claudePrompts)(this)
                    }
                    ClaudePromptListContent(
                        claudePrompts,
                        selectedPromptForEdit,
                        editingPromptText,
                        editingSystemPrompt,
                        showPromptEditDialog
                    )(this)
                }
            },
            confirmButton = {
                TextButton(onClick = PromptListDismissListener(showPromptListDialog)) {
                    Text("닫기")
                }
            }
        )
    }
    if (showPromptEditDialog.value) {
        // as? gives null for anything that is not a ClaudePromptTemplate, including the initial
        // null. The dialog then shows an empty name and an unchecked switch.
        val prompt = selectedPromptForEdit.value as? ClaudePromptTemplate
        // One dismiss action is built and used for both an outside tap and the 취소 button, so both
        // paths act on the same four states in the same way.
        val dismissEdit = DismissPromptEditAction(
            showPromptEditDialog,
            selectedPromptForEdit,
            editingPromptText,
            editingSystemPrompt
        )
        // The text fields show editingSystemPrompt and editingPromptText, not the template's own
        // fields. SavePromptEditAction receives those states, so what gets saved is whatever was
        // typed into them.
        AlertDialog(
            onDismissRequest = dismissEdit,
            title = { Text("프롬프트 편집: ${prompt?.name ?: ""}") },
            text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "활성",
                            modifier = Modifier.weight(1f)
                        )
                        Switch(
                            checked = prompt?.enabled ?: false,
                            onCheckedChange = PromptEnabledToggle(selectedPromptForEdit)
                        )
                    }
                    OutlinedTextField(
                        value = getEditingSystemPrompt(editingSystemPrompt),
                        onValueChange = SystemPromptChange(editingSystemPrompt),
                        label = { Text("시스템 프롬프트") }
                    )
                    OutlinedTextField(
                        value = getEditingPromptText(editingPromptText),
                        onValueChange = PromptTextChange(editingPromptText),
                        label = { Text("사용자 프롬프트") }
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = SavePromptEditAction(
                        aiManager,
                        context,
                        selectedPromptForEdit,
                        editingSystemPrompt,
                        editingPromptText,
                        showPromptEditDialog
                    )
                ) {
                    Text("저장")
                }
            },
            dismissButton = {
                TextButton(onClick = dismissEdit) {
                    Text("취소")
                }
            }
        )
    }
    if (showPromptSelectionDialog.value) {
        AlertDialog(
            onDismissRequest = HidePromptSelectionAction(showPromptSelectionDialog),
            title = { Text("사용할 프롬프트 선택") },
            text = {
                LazyColumn(modifier = Modifier.height(400.dp)) {
                    // Lists every prompt from aiManager. Each button builds its own
                    // SelectClaudePromptAction from that prompt, the manager, the settings state
                    // and the dialog flag.
                    items(aiManager.getAllClaudePrompts()) { prompt ->
                        TextButton(
                            onClick = SelectClaudePromptAction(
                                prompt,
                                aiManager,
                                context,
                                aiSettings,
                                showPromptSelectionDialog
                            )
                        ) {
                            Text("${prompt.name} (${prompt.categoryName})")
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = HidePromptSelectionAction(showPromptSelectionDialog)) {
                    Text("닫기")
                }
            }
        )
    }
    if (showPasswordChangeDialog.value) {
        // The dialog is composed only while its flag is true. settingsContent received the same
        // flag object, which is how the kiosk tab can open it.
        PasswordChangeDialog(sharedPrefs, context, adminPassword, newPassword, confirmPassword, showPasswordChangeDialog)
    }
}

/** 관리자 비밀번호 변경: 새 비밀번호와 확인이 같을 때만 admin_password에 저장 (키오스크가 확인하는 키) */
@Composable
private fun PasswordChangeDialog(
    sharedPrefs: SharedPreferences,
    context: Context,
    adminPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    showPasswordChangeDialog: MutableState<Boolean>
) {
    // close clears both text fields before hiding the dialog. The next open therefore starts with
    // empty fields, and no typed password stays in the state after a cancel.
    val close = {
        setNewPassword(newPassword, "")
        setConfirmPassword(confirmPassword, "")
        setShowPasswordChangeDialog(showPasswordChangeDialog, false)
    }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("관리자 비밀번호 변경") },
        text = {
            Column {
                OutlinedTextField(
                    value = getNewPassword(newPassword),
                    onValueChange = NewPasswordChangeListener(newPassword),
                    label = { Text("새 비밀번호") },
                    visualTransformation = PasswordVisualTransformation()
                )
                OutlinedTextField(
                    value = getConfirmPassword(confirmPassword),
                    onValueChange = ConfirmPasswordChangeListener(confirmPassword),
                    label = { Text("비밀번호 확인") },
                    visualTransformation = PasswordVisualTransformation()
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (newPassword.value.isEmpty() || newPassword.value != confirmPassword.value) {
                        // An empty password is rejected as well as a mismatch. For example, "abc"
                        // against "abd", or both fields empty, shows this toast and keeps the
                        // dialog open with the text unchanged.
                        Toast.makeText(context, "비밀번호가 일치하지 않습니다", Toast.LENGTH_SHORT).show()
                    } else {
                        // The new value goes to admin_password, the key the kiosk checks, and is
                        // then mirrored into adminPassword so this screen's state agrees with
                        // storage.
                        sharedPrefs.edit().putString("admin_password", newPassword.value).apply()
                        setAdminPassword(adminPassword, newPassword.value)
                        Toast.makeText(context, "비밀번호가 변경되었습니다", Toast.LENGTH_SHORT).show()
                        // close() runs only on success, so after a failed attempt both fields stay
                        // filled for correction.
                        close()
                    }
                }
            ) {
                Text("변경")
            }
        },
        dismissButton = {
            TextButton(onClick = close) {
                Text("취소")
            }
        }
    )
}

/** 로고는 인쇄 경로가 읽는 형식(logo_image, Base64 PNG)으로 저장 */
private fun saveLogoImage(sharedPrefs: SharedPreferences, bitmap: Bitmap) {
    // PNG is lossless and keeps transparency, unlike the JPEG used for the test image. Android
    // ignores the quality argument for PNG.
    val out = java.io.ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    sharedPrefs.edit().putString("logo_image", Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)).apply()
}

private fun loadLogoImage(sharedPrefs: SharedPreferences): Bitmap? =
    sharedPrefs.getString("logo_image", null)?.let {
        val bytes = Base64.decode(it, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

// Scales the bitmap down to the given width, keeping its aspect ratio; narrower bitmaps are returned as-is.
private fun resizeBitmapForPrinter(bitmap: Bitmap, targetWidth: Int): Bitmap {
    // Only shrinks, never enlarges. A 1000 × 750 bitmap with a target of 384 gets a ratio of 0.384
    // and becomes 384 × 288. A bitmap 300 pixels wide comes back as the same object. toInt()
    // truncates the new height.
    val originalWidth = bitmap.width
    val originalHeight = bitmap.height
    
    return if (originalWidth > targetWidth) {
        val ratio = targetWidth.toFloat() / originalWidth
        val newHeight = (originalHeight * ratio).toInt()
        Bitmap.createScaledBitmap(bitmap, targetWidth, newHeight, true)
    } else {
        bitmap
    }
}

// Prints the bitmap directly on a connected Woosim or WSP-i450 printer.
internal suspend fun printDirectlyToPrinter(
    bluetoothManager: BluetoothPrinterManager,
    printer: Any?,
    printerType: String,
    bitmap: Bitmap,
    connectedDevice: BluetoothDevice?,
    titlePrintEnabled: Boolean = false,
    serviceName: String = "즐거운 사진 서비스",
    logoImage: Bitmap? = null,
    onPrintStart: () -> Unit,
    onPrintComplete: () -> Unit,
    onError: (String) -> Unit
) {
    // Only the presence of a device is checked. The printer objects write through the socket set
    // by the selection callback in ImagePrintScreen. Every failure after onPrintStart returns
    // without calling onPrintComplete, so onError is the only signal that a failed job has ended.
    if (connectedDevice == null) {
        onError("프린터가 연결되지 않았습니다")
        return
    }
    
    onPrintStart()
    
    try {
        // Dispatch is on the runtime class of printer; printerType only fills in the
        // unsupported-type message. A WoosimLibPrinter, which getActivePrinter returns for
        // WOOSIMLIB, ends in the else branch.
        when (printer) {
            is WSPi450Printer -> {
                if (!printer.initializePrinter()) {
                    onError("WSP 프린터 초기화 실패")
                    return
                }
                
                // A title image that fails to print, or that throws while being built, is only
                // logged, and printing goes on with the photo. A failed plain text header, by
                // contrast, ends the job.
                if (titlePrintEnabled) {
                    // 타이틀이 있을 때: 타이틀 영역을 이미지로 인쇄
                    try {
                        val headerBitmap = createHeaderBitmap(serviceName, logoImage)
                        // createHeaderBitmap already returns a 384-pixel-wide bitmap, so this
                        // resize returns that same object.
                        val resizedHeaderBitmap = resizeBitmapForPrinter(headerBitmap, 384)
                        
                        if (!printer.printImage(resizedHeaderBitmap)) {
                            Log.e("AdminActivity", "WSP 타이틀 영역 인쇄 실패")
                        }
                    } catch (e: Exception) {
                        Log.e("AdminActivity", "타이틀 생성 중 오류: ${e.message}")
                    }
                } else {
                    // 타이틀이 없을 때: 기본 헤더 텍스트 인쇄
                    if (!printer.printHeader("WSP-i450 이미지 인쇄")) {
                        onError("WSP 헤더 인쇄 실패")
                        return
                    }
                }
                
                // Photos wider than 384 pixels are scaled down to 384, keeping their aspect ratio.
                // Narrower ones print at their own width.
                val resizedBitmap = resizeBitmapForPrinter(bitmap, 384)
                if (!printer.printImage(resizedBitmap)) {
                    onError("WSP 이미지 인쇄 실패")
                    return
                }
                
                // Footer and cut are checked like the image. A printer that rejects the cut is
                // reported as a failure even though the photo has already printed.
                if (!printer.printFooter("인쇄 완료")) {
                    onError("WSP 푸터 인쇄 실패")
                    return
                }
                
                if (!printer.cutPaper()) {
                    onError("WSP 용지 자르기 실패")
                    return
                }
            }
            is WoosimPrinter -> {
                // Same sequence as the WSP branch, with the title condition written the other way
                // round; the failure handling is identical.
                if (!printer.initializePrinter()) {
                    onError("Woosim 프린터 초기화 실패")
                    return
                }
                
                if (!titlePrintEnabled) {
                    // 타이틀이 없을 때: 기본 헤더 텍스트 인쇄
                    if (!printer.printHeader("Woosim 이미지 인쇄")) {
                        onError("Woosim 헤더 인쇄 실패")
                        return
                    }
                } else {
                    // 타이틀이 있을 때: 타이틀 영역을 이미지로 인쇄
                    try {
                        val headerBitmap = createHeaderBitmap(serviceName, logoImage)
                        val resizedHeaderBitmap = resizeBitmapForPrinter(headerBitmap, 384)
                        
                        if (!printer.printImage(resizedHeaderBitmap)) {
                            Log.e("AdminActivity", "Woosim 타이틀 영역 인쇄 실패")
                        }
                    } catch (e: Exception) {
                        Log.e("AdminActivity", "타이틀 생성 중 오류: ${e.message}")
                    }
                }
                
                val resizedBitmap = resizeBitmapForPrinter(bitmap, 384)
                if (!printer.printImage(resizedBitmap)) {
                    onError("Woosim 이미지 인쇄 실패")
                    return
                }
                
                if (!printer.printFooter("인쇄 완료")) {
                    onError("Woosim 푸터 인쇄 실패")
                    return
                }
                
                if (!printer.cutPaper()) {
                    onError("Woosim 용지 자르기 실패")
                    return
                }
            }
            else -> {
                onError("지원되지 않는 프린터 타입: $printerType")
                return
            }
        }
        
        onPrintComplete()
    } catch (e: Exception) {
        // Any exception from a printer call, a broken socket included, ends here and reaches
        // onError as message text only; the exception itself is not logged.
        onError("인쇄 중 오류 발생: ${e.message}")
    }
}

/**
 * Bluetooth printer selection dialog. It asks for permissions, lists paired and discovered
 * printers in two tabs, and lets the user pick one.
 */
@Composable
fun PrinterSelectionDialog(
    bluetoothManager: BluetoothPrinterManager,
    onDismiss: () -> Unit,
    onPrinterSelected: (BluetoothDevice) -> Unit
) {
    // All of the dialog's state is remembered per appearance. Because ImagePrintScreen removes the
    // dialog from composition when it closes, each opening starts with empty lists and checks
    // permissions again.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val pairedPrintersState = remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    // pairedPrinters is a delegated var over pairedPrintersState, so this composable can assign to
    // it. The same state object is also handed to PrinterListContentLambda, so writes from either
    // side show in the paired tab.
    var pairedPrinters by pairedPrintersState
    val discoveredPrintersState = remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    val discoveredPrinters by discoveredPrintersState
    val isSearchingState = remember { mutableStateOf(false) }
    val isSearching by isSearchingState
    val isPairingState = remember { mutableStateOf(false) }
    val pairingDeviceState = remember { mutableStateOf<BluetoothDevice?>(null) }
    // Permissions are checked once, when the dialog is created. After that only the launcher
    // callback changes this flag, so permissions granted in system settings while the dialog is
    // open are not noticed.
    var permissionGranted by remember { mutableStateOf(bluetoothManager.hasBluetoothPermissions()) }
    var selectedTab by remember { mutableStateOf(0) } // 0: 페어링된 프린터, 1: 새 기기 검색

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        permissionGranted = permissions.isNotEmpty() && permissions.values.all { it }
        if (permissionGranted) {
            pairedPrinters = bluetoothManager.searchForPairedPrinters()
        }
    }

    // Load paired printers on first show, or ask for the missing permissions
    LaunchedEffect(Unit) {
        // Runs once per appearance of the dialog. It either loads the paired list directly or
        // starts the permission request, whose callback loads the list after a grant.
        if (permissionGranted) {
            pairedPrinters = bluetoothManager.searchForPairedPrinters()
        } else {
            permissionLauncher.launch(bluetoothManager.getRequiredPermissions())
        }
    }

    // The refresh button appears only on the first tab with at least one paired device. With an
    // empty list, reopening the dialog re-runs the LaunchedEffect that loads it.
    val isBluePairedDevice = selectedTab == 0 && !pairedPrinters.isNullOrEmpty()

    // Both dismiss paths call stopDiscovery before onDismiss, so a scan started on the second tab
    // is told to stop before the dialog leaves composition.
    AlertDialog(
        onDismissRequest = {
            bluetoothManager.stopDiscovery()
            onDismiss()
        },
        title = { PrinterDialogTitle() },
        text = {
            if (!permissionGranted) {
                Column {
                    Text("Bluetooth 권한이 필요합니다.")

                    Spacer(modifier = Modifier.height(8.dp))

                    Button(
                        onClick = { permissionLauncher.launch(bluetoothManager.getRequiredPermissions()) }
                    ) { PrinterDialogPermissionLabel() }
                }

            } else {
                // Bluetooth가 비활성화되어 있는지 확인
                if (!bluetoothManager.isBluetoothEnabled()) {
                    // The enabled check runs on each recomposition, with no broadcast listener.
                    // Turning Bluetooth on therefore does not replace this text until something
                    // else recomposes the dialog.
                    Text("Bluetooth가 비활성화되어 있습니다. 설정에서 Bluetooth를 활성화해주세요.")
                } else {
                    // A fixed 300 × 400 dp box makes long lists scroll inside the dialog instead
                    // of growing it; the LazyColumns below fill this box.
                    val heightUnit = 400
                    Column(
                        modifier = Modifier.width(300.dp).height(heightUnit.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // 탭 선택기
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top
                        ) {
                            TextButton(
                                onClick = { selectedTab = 0 },
                                colors = ButtonDefaults.textButtonColors(
                                    contentColor = if (selectedTab == 0) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.onSurface
                                )
                            ) {
                                PairedTabLabel()
                            }
                            TextButton(
                                onClick = { selectedTab = 1 },
                                colors = ButtonDefaults.textButtonColors(
                                    contentColor = if (selectedTab == 1) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.onSurface
                                )
                            ) {
                                DiscoveredTabLabel()
                            }
                        }

                        Divider()

                        when (selectedTab) {
                            0 -> { // 페어링된 프린터 탭
                                if (pairedPrinters.isEmpty()) {
                                    Box(
                                        modifier = Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            "페어링된 프린터가 없습니다.\n" +
                                                    "'새 기기 검색' 탭에서 프린터를 찾아 페어링하세요.",
                                            textAlign = TextAlign.Center
                                        )
                                    }
                                } else {
                                    // pairedPrinterList builds one card per device, and each
                                    // card's click action wraps onPrinterSelected.
                                    // ImagePrintScreen then connects to that device and closes the
                                    // dialog.
                                    LazyColumn(
                                        modifier = Modifier.fillMaxSize(),
                                        content = {
                                            pairedPrinterList(
                                                pairedPrinters,
                                                onPrinterSelected
                                            )
                                        }
                                    )
                                }
                            }

                            1 -> { // 새 기기 검색 탭
                                Column(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    // Disabled while a scan is running. startDiscovery empties the
                                    // earlier results before each new scan.
                                    Button(
                                        onClick = {
                                            startDiscovery(
                                                coroutineScope,
                                                bluetoothManager,
                                                isSearchingState,
                                                discoveredPrintersState
                                            )
                                        },
                                        modifier = Modifier.fillMaxWidth(),
                                        enabled = !isSearching
                                    ) { SearchButtonLabel(isSearching) }

                                    Spacer(modifier = Modifier.height(8.dp))

                                    // The empty-list message is hidden during a scan, so the area
                                    // stays blank until the first device is found.
                                    if (discoveredPrinters.isEmpty() && !isSearching) {
                                        Box(
                                            modifier = Modifier.fillMaxSize(),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(
                                                "검색된 기기가 없습니다.\n" +
                                                        "프린터가 검색 가능 상태인지 확인하고\n" +
                                                        "'프린터 검색' 버튼을 눌러주세요.",
                                                textAlign = TextAlign.Center
                                            )
                                        }
                                    } else {
                                        // PrinterListContentLambda receives the discovered,
                                        // pairing and paired states together with the manager and
                                        // context. The paired state is the same object the first
                                        // tab reads, so anything written to it shows up there.
                                        LazyColumn(
                                            modifier = Modifier.fillMaxSize(),
                                            content = PrinterListContentLambda(
                                                discoveredPrintersState,
                                                isPairingState,
                                                pairingDeviceState,
                                                coroutineScope,
                                                bluetoothManager,
                                                context,
                                                pairedPrintersState
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (isBluePairedDevice) {
                // Queries the manager again for bonded printers, without starting a discovery
                // scan.
                TextButton(onClick = { pairedPrinters = bluetoothManager.searchForPairedPrinters() })
                {
                    PrinterDialogConnectLabel()
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    bluetoothManager.stopDiscovery()
                    onDismiss()
                }
            ) { PrinterDialogCloseLabel() }
        }
    )
}

/**
 * These thin wrappers let the non-composable startDiscovery and pairWithDevice update dialog state
 * through the MutableState objects they are given.
 */
private fun getPairedPrinters(list: MutableState<List<BluetoothDevice>>): List<BluetoothDevice> {
    return list.value
}

private fun setPairedPrinters(list: MutableState<List<BluetoothDevice>>, value: List<BluetoothDevice>) {
    list.value = value
}

internal fun getDiscoveredPrinters(list: MutableState<List<BluetoothDevice>>): List<BluetoothDevice> {
    return list.value
}

internal fun setDiscoveredPrinters(list: MutableState<List<BluetoothDevice>>, value: List<BluetoothDevice>) {
    list.value = value
}

private fun getIsSearching(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setIsSearching(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getIsPairing(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setIsPairing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getPairingDevice(state: MutableState<BluetoothDevice?>): BluetoothDevice? {
    return state.value
}

private fun setPairingDevice(state: MutableState<BluetoothDevice?>, value: BluetoothDevice?) {
    state.value = value
}

private fun getPermissionGranted(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPermissionGranted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSelectedTab(state: MutableState<Int>): Int {
    return state.value
}

private fun setSelectedTab(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun startDiscovery(coroutineScope:  CoroutineScope,
                           bluetoothManager: BluetoothPrinterManager,
                           isSearching: MutableState<Boolean>,
                           discoveredPrinters: MutableState<List<BluetoothDevice>>,) {
    // Sets the searching flag and empties the list, then calls discoverPrinters with two
    // callbacks. onDiscoveryFinished is the only place that clears isSearching, so the search
    // button stays disabled until the manager reports that the scan has ended.
    coroutineScope.launch {
        setIsSearching(isSearching, true)
        setDiscoveredPrinters(discoveredPrinters, emptyList())

        bluetoothManager.discoverPrinters(

            // 기기 발견시 콜백 => 최신 발견 장치 목록 갱신
            onDeviceFound = { device ->
                setDiscoveredPrinters(discoveredPrinters,
                    getDiscoveredPrinters(discoveredPrinters).toMutableList().apply {
                        // Copies the list and appends only addresses not yet present, then assigns
                        // the copy. mutableStateOf compares values by equality, so a repeated
                        // device produces an equal list and no recomposition, while a new device
                        // produces a changed list. Mutating the old list in place would not be
                        // seen.
                        if (!any { it.address == device.address }) add(device)
                    }
                )
            },
            // SCAN 종료 시 콜백
            onDiscoveryFinished = {
                setIsSearching(isSearching, false)
            }
        )
    }
}

internal fun pairWithDevice(coroutineScope:  CoroutineScope,
                           bluetoothManager: BluetoothPrinterManager,
                           context: Context,
                           isPairing: MutableState<Boolean>,
                           pairingDevice: MutableState<BluetoothDevice?>,
                           pairedPrinters: MutableState<List<BluetoothDevice>>,
                           discoveredPrinters: MutableState<List<BluetoothDevice>>,
                           device: BluetoothDevice) {
    // Sets isPairing and pairingDevice for the whole call and clears both in finally, even when
    // pairing throws or the coroutine is cancelled.
    coroutineScope.launch {
        setIsPairing(isPairing, true)
        setPairingDevice(pairingDevice, device)

        try {
            try {
                val success = bluetoothManager.pairWithDevice(device)

                if (success) {
                    // On success the paired list is read again and the device is removed from the
                    // discovered list by address, so it appears in only one tab. A device with a
                    // null name shows as "null" in the toast text.
                    Toast.makeText(context, "${device.name} 페어링 성공", Toast.LENGTH_SHORT).show()

                    // 페어링된 목록 갱신
                    setPairedPrinters(pairedPrinters, bluetoothManager.searchForPairedPrinters())

                    // 발견 목록에서 페어링된 기기 제거
                    setDiscoveredPrinters(discoveredPrinters,
                        getDiscoveredPrinters(discoveredPrinters)
                            .filter { it.address != device.address }
                    )
                } else {
                    Toast.makeText(context, "${device.name} 페어링 실패", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // The inner catch turns any exception from pairing into a toast. The outer try
                // exists only for its finally block, so the flags are reset on every path.
                Toast.makeText(context, "페어링 오류: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        } finally {
            setIsPairing(isPairing, false)
            setPairingDevice(pairingDevice, null)
        }
    }
}

// 프린터 선택 대화상자의 라벨과 페어링된 프린터 목록
@Composable
private fun PrinterDialogTitle() {
    Text("프린터 선택")
}

@Composable
private fun PrinterDialogPermissionLabel() {
    Text("권한 요청")
}

@Composable
private fun PairedTabLabel() {
    Text("페어링된 프린터")
}

@Composable
private fun DiscoveredTabLabel() {
    Text("새 기기 검색")
}

@Composable
private fun SearchButtonLabel(isSearching: Boolean) {
    Text(if (isSearching) "검색 중..." else "프린터 검색")
}

@Composable
private fun PrinterDialogConnectLabel() {
    Text("목록 새로고침")
}

@Composable
private fun PrinterDialogCloseLabel() {
    Text("닫기")
}

/** 페어링된 프린터: 항목을 누르면 그 프린터가 선택된다 */
private fun LazyListScope.pairedPrinterList(printers: List<BluetoothDevice>, onPrinterSelected: (BluetoothDevice) -> Unit) {
    // Item keys come from ItemKeyLambda, which is given an address selector and the list, so each
    // card is keyed through its device's address rather than only its position.
    items(printers.size, key = ItemKeyLambda({ (it as BluetoothDevice).address }, printers)) { index ->
        val printer = printers[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp)
                .clickable(onClick = PrinterSelectedAction(onPrinterSelected, printer))
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                // A device without a name shows "Unknown Device". The MAC address line below is
                // always available from BluetoothDevice.
                Text(
                    text = printer.name ?: "Unknown Device",
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = printer.address,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/** AI 섹션: 모델 선택, Stable Diffusion 카드, 스타일 프리셋, Claude 프롬프트, AI 테스트 */
@Composable
private fun AiSection(
    aiManager: AIManager,
    aiSettings: MutableState<AISettings>,
    context: Context,
    coroutineScope: CoroutineScope,
    sharedPrefs: SharedPreferences,
    selectedImageBitmap: MutableState<Bitmap?>,
    generatedImageBitmap: MutableState<Bitmap?>,
    isLoading: MutableState<Boolean>,
    connectionStatus: MutableState<String>,
    isSDTesting: MutableState<Boolean>,
    apiKeyType: MutableState<String>,
    apiKeyInput: MutableState<String>,
    showAPIKeyDialog: MutableState<Boolean>,
    promptsLoaded: MutableState<Boolean>,
    showPromptListDialog: MutableState<Boolean>,
    showPromptSelectionDialog: MutableState<Boolean>,
    claudeTestResult: MutableState<String>,
    aiTestLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
) {
    // settings is a snapshot for this composition. The enabled switch builds its copy from the
    // snapshot, while the other handlers copy aiSettings.value at the moment they run.
    val settings = getAiSettings(aiSettings)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "AI 사용",
            modifier = Modifier.weight(1f)
        )
        // Toggling the switch saves through saveAISettings immediately, unlike the prompt text
        // fields further down.
        Switch(
            checked = settings.enabled,
            onCheckedChange = {
                setAiSettings(aiSettings, settings.copy(enabled = it))
                aiManager.saveAISettings(aiSettings.value)
            }
        )
    }
    Text("생성 모델: ${settings.generationModel}")
    Row {
        // One chip is shown per AIGenerationModel constant, and choosing one saves immediately, so
        // a new enum constant gets a chip with no change here.
        for (model in AIGenerationModel.values()) {
            FilterChip(
                selected = settings.generationModel == model,
                onClick = {
                    setAiSettings(aiSettings, aiSettings.value.copy(generationModel = model))
                    aiManager.saveAISettings(aiSettings.value)
                },
                label = { Text(model.name) }
            )
            Spacer(modifier = Modifier.width(4.dp))
        }
    }
    Row {
        // The three key types are plain strings that ApiKeyDialog matches. Opening the dialog
        // clears the input first, so a stored key is never shown in the field.
        for (type in listOf("CLAUDE", "OPENAI", "SD")) {
            OutlinedButton(
                onClick = {
                    setApiKeyType(apiKeyType, type)
                    setApiKeyInput(apiKeyInput, "")
                    setShowAPIKeyDialog(showAPIKeyDialog, true)
                }
            ) {
                Text("$type 키")
            }
            Spacer(modifier = Modifier.width(4.dp))
        }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        ImagePrintCardContent(aiSettings, aiManager, coroutineScope, context)
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        // StableDiffusionSettingsContent returns a function that is invoked with the card's
        // ColumnScope. It shares the API key states with the buttons above, and the test image and
        // status with the test area below.
        StableDiffusionSettingsContent(
            apiKeyType,
            apiKeyInput,
            showAPIKeyDialog,
            aiSettings,
            aiManager,
            context,
            coroutineScope,
            isSDTesting,
            connectionStatus,
            selectedImageBitmap,
            sharedPrefs
        )(this)
    }
    HorizontalDivider()
    Text(
        text = "스타일 프리셋",
        style = MaterialTheme.typography.titleSmall
    )
    Row {
        OutlinedButton(onClick = PopArtStyleAction(aiSettings)) {
            Text("팝아트")
        }
        OutlinedButton(onClick = ColoredPencilStyleAction(aiManager, context, aiSettings)) {
            Text("색연필")
        }
        OutlinedButton(onClick = SketchStyleAction(aiManager, aiSettings)) {
            Text("스케치")
        }
        OutlinedButton(onClick = VectorStyleAction(aiManager, aiSettings)) {
            Text("벡터")
        }
    }
    // Both text fields write every keystroke into aiSettings through copy(), but nothing in these
    // handlers saves; storage is left to the actions below that receive aiManager.
    OutlinedTextField(
        value = settings.customPrompt,
        onValueChange = { setAiSettings(aiSettings, aiSettings.value.copy(customPrompt = it)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("프롬프트") }
    )
    OutlinedTextField(
        value = settings.negativePrompt,
        onValueChange = { setAiSettings(aiSettings, aiSettings.value.copy(negativePrompt = it)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("네거티브 프롬프트") }
    )
    Text("주 스케일: ${"%.2f".format(settings.primaryScale)}")
    // Dragging updates the state continuously through UpdatePrimaryScaleAction. SaveSettingsAction
    // runs once in onValueChangeFinished, so each drag produces one save. The range is 0 to 2, and
    // the label shows two decimals, for example 1.25.
    Slider(
        value = settings.primaryScale,
        onValueChange = UpdatePrimaryScaleAction(aiSettings),
        valueRange = 0f..2f,
        onValueChangeFinished = SaveSettingsAction(aiManager, aiSettings)
    )
    Text("보조 스케일: ${"%.2f".format(settings.secondaryScale)}")
    Slider(
        value = settings.secondaryScale,
        onValueChange = UpdateSecondaryScaleAction(aiSettings),
        valueRange = 0f..2f,
        onValueChangeFinished = SaveSettingsAction(aiManager, aiSettings)
    )
    Row {
        Button(onClick = SavePromptAction(aiManager, context, aiSettings)) {
            Text("프롬프트 저장")
        }
        Spacer(modifier = Modifier.width(8.dp))
        OutlinedButton(onClick = ResetPromptAction(aiManager, context, aiSettings)) {
            Text("초기화")
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "디버그 모드",
            modifier = Modifier.weight(1f)
        )
        // SetBooleanFlagAction receives the new checked value from the switch, together with the
        // manager and the settings state.
        Switch(
            checked = settings.debugMode,
            onCheckedChange = SetBooleanFlagAction(aiManager, aiSettings)
        )
    }
    HorizontalDivider()
    // The title shows whether templates were loaded from the server in this session, and the ID of
    // the selected prompt. promptsLoaded starts false each time the screen is created.
    Text(
        text = "Claude 프롬프트 (${if (getPromptsLoaded(promptsLoaded)) "불러옴" else "기본"}) " +
            "선택: ${settings.claudePromptId}",
        style = MaterialTheme.typography.titleSmall
    )
    Row {
        Button(onClick = LoadPromptTemplatesAction(coroutineScope, aiManager, context, promptsLoaded)) {
            Text("서버에서 불러오기")
        }
        Spacer(modifier = Modifier.width(4.dp))
        OutlinedButton(onClick = LoadPromptListAction(coroutineScope, aiManager, context, showPromptListDialog)) {
            Text("목록/편집")
        }
    }
    Row {
        OutlinedButton(onClick = { setShowPromptSelectionDialog(showPromptSelectionDialog, true) }) {
            Text("프롬프트 선택")
        }
        Spacer(modifier = Modifier.width(4.dp))
        OutlinedButton(onClick = ShowCategoriesAction(aiManager, context)) {
            Text("카테고리")
        }
        Spacer(modifier = Modifier.width(4.dp))
        OutlinedButton(onClick = ClearPromptCacheAction(aiManager, context)) {
            Text("캐시 삭제")
        }
    }
    OutlinedButton(
        onClick = {
            context.startActivity(Intent(context, PromptEditorActivity::class.java))
        }
    ) {
        Text("프롬프트 편집기")
    }
    OutlinedButton(
        onClick = {
            context.startActivity(Intent(context, PostureAnalysisActivity::class.java))
        }
    ) {
        Text("자세 분석")
    }
    HorizontalDivider()
    Text(
        text = "AI 테스트",
        style = MaterialTheme.typography.titleSmall
    )
    // isLoading and connectionStatus are shared with the test-image and printer tabs, so a load or
    // print in progress there is also reflected here.
    if (isLoading.value) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    Text(getConnectionStatus(connectionStatus))
    Row {
        // The Claude and GPT test actions both read the current test image. The Claude text lands
        // in claudeTestResult; the GPT action receives generatedImageBitmap, which the test-image
        // tab displays.
        Button(
            onClick = AiTestAction(
                coroutineScope,
                selectedImageBitmap,
                aiManager,
                context,
                isLoading,
                aiSettings,
                claudeTestResult
            )
        ) {
            Text("Claude 테스트")
        }
        Spacer(modifier = Modifier.width(4.dp))
        Button(
            onClick = GptTestAction(
                coroutineScope,
                aiManager,
                context,
                selectedImageBitmap,
                isLoading,
                connectionStatus,
                generatedImageBitmap,
                sharedPrefs
            )
        ) {
            Text("GPT 테스트")
        }
    }
    Row {
        OutlinedButton(onClick = ShowSavedClaudeResultAction(aiManager, context, claudeTestResult)) {
            Text("저장된 Claude 결과")
        }
        Spacer(modifier = Modifier.width(4.dp))
        // GenerateCaricatureAction receives saveTestImage as a function reference, the same helper
        // that stores images under admin_test_image.
        OutlinedButton(
            onClick = GenerateCaricatureAction(
                coroutineScope,
                aiManager,
                context,
                isLoading,
                connectionStatus,
                selectedImageBitmap,
                sharedPrefs,
                ::saveTestImage
            )
        ) {
            Text("저장된 결과로 생성")
        }
    }
    Button(onClick = AiTestLauncherAction(aiTestLauncher)) {
        Text("사진 골라 캐리커처 테스트")
    }
    if (getClaudeTestResult(claudeTestResult).isNotEmpty()) {
        Text("Claude 결과: ${claudeTestResult.value}")
    }
}

/** API 키 입력: 종류(CLAUDE / OPENAI / SD)에 맞는 AISettings 키에 저장 */
@Composable
private fun ApiKeyDialog(
    aiManager: AIManager,
    aiSettings: MutableState<AISettings>,
    apiKeyType: MutableState<String>,
    apiKeyInput: MutableState<String>,
    showAPIKeyDialog: MutableState<Boolean>
) {
    // The key is trimmed before it is stored, which drops pasted spaces or a trailing newline. Any
    // type other than CLAUDE or OPENAI, SD included, writes stableDiffusionApiKey. Saving with a
    // blank field replaces the stored key.
    AlertDialog(
        onDismissRequest = { setShowAPIKeyDialog(showAPIKeyDialog, false) },
        title = { Text("${getApiKeyType(apiKeyType)} API 키") },
        text = {
            OutlinedTextField(
                value = getApiKeyInput(apiKeyInput),
                onValueChange = { setApiKeyInput(apiKeyInput, it) },
                label = { Text("API 키") }
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val key = apiKeyInput.value.trim()
                    val current = aiSettings.value
                    setAiSettings(
                        aiSettings,
                        when (apiKeyType.value) {
                            "CLAUDE" -> current.copy(claudeApiKey = key)
                            "OPENAI" -> current.copy(openAiApiKey = key)
                            else -> current.copy(stableDiffusionApiKey = key)
                        }
                    )
                    aiManager.saveAISettings(aiSettings.value)
                    setShowAPIKeyDialog(showAPIKeyDialog, false)
                }
            ) {
                Text("저장")
            }
        },
        dismissButton = {
            TextButton(onClick = { setShowAPIKeyDialog(showAPIKeyDialog, false) }) {
                Text("취소")
            }
        }
    )
}

// Small read and write helpers that the image print screen uses to get and set
// its remembered state values.
fun getWidthScale(widthScaleState: MutableState<Float>) = widthScaleState.value

/**
 * Values written here are not clamped. calculateOptimalWidthScale keeps its own results between
 * 0.3 and 1.5.
 */
fun setWidthScale(widthScaleState: MutableState<Float>, value: Float) {
    widthScaleState.value = value
}

fun getAutoWidthCalculation(autoWidthCalculationState: MutableState<Boolean>) = autoWidthCalculationState.value

fun setAutoWidthCalculation(autoWidthCalculationState: MutableState<Boolean>, value: Boolean) {
    autoWidthCalculationState.value = value
}

fun getThreshold(thresholdState: MutableState<Int>) = thresholdState.value

fun setThreshold(thresholdState: MutableState<Int>, value: Int) {
    thresholdState.value = value
}

fun getSelectedDensity(selectedDensityState: MutableState<WoosimLibPrinter.ImageDensity>) = selectedDensityState.value

fun setSelectedDensity(selectedDensityState: MutableState<WoosimLibPrinter.ImageDensity>, value: WoosimLibPrinter.ImageDensity) {
    selectedDensityState.value = value
}

fun getDithering(ditheringState: MutableState<Boolean>) = ditheringState.value

fun setDithering(ditheringState: MutableState<Boolean>, value: Boolean) {
    ditheringState.value = value
}

fun getShowSettings(showSettingsState: MutableState<Boolean>) = showSettingsState.value

fun setShowSettings(showSettingsState: MutableState<Boolean>, value: Boolean) {
    showSettingsState.value = value
}

fun getPrintSettings(printSettingsState: MutableState<Boolean>) = printSettingsState.value

fun setPrintSettings(printSettingsState: MutableState<Boolean>, value: Boolean) {
    printSettingsState.value = value
}

fun getTitlePrintEnabled(titlePrintEnabledState: MutableState<Boolean>) = titlePrintEnabledState.value

fun setTitlePrintEnabled(titlePrintEnabledState: MutableState<Boolean>, value: Boolean) {
    titlePrintEnabledState.value = value
}

fun getPrintDateTime(printDateTimeState: MutableState<Boolean>) = printDateTimeState.value

fun setPrintDateTime(printDateTimeState: MutableState<Boolean>, value: Boolean) {
    printDateTimeState.value = value
}

fun getOverlayPrint(overlayPrintState: MutableState<Boolean>) = overlayPrintState.value

fun setOverlayPrint(overlayPrintState: MutableState<Boolean>, value: Boolean) {
    overlayPrintState.value = value
}

fun getAutoRotateLandscape(autoRotateLandscapeState: MutableState<Boolean>) = autoRotateLandscapeState.value

fun setAutoRotateLandscape(autoRotateLandscapeState: MutableState<Boolean>, value: Boolean) {
    autoRotateLandscapeState.value = value
}

fun getFooterPrintEnabled(footerPrintEnabledState: MutableState<Boolean>) = footerPrintEnabledState.value

fun setFooterPrintEnabled(footerPrintEnabledState: MutableState<Boolean>, value: Boolean) {
    footerPrintEnabledState.value = value
}

fun getFooterUrl(footerUrlState: MutableState<String>) = footerUrlState.value

fun setFooterUrl(footerUrlState: MutableState<String>, value: String) {
    footerUrlState.value = value
}

fun getFooterDescription(footerDescriptionState: MutableState<String>) = footerDescriptionState.value

fun setFooterDescription(footerDescriptionState: MutableState<String>, value: String) {
    footerDescriptionState.value = value
}

fun getBixolonDensity(bixolonDensityState: MutableState<Int>) = bixolonDensityState.value

fun setBixolonDensity(bixolonDensityState: MutableState<Int>, value: Int) {
    bixolonDensityState.value = value
}

// === Woosim 밝기/선명도/이진화 설정 Getter/Setter ===
fun getWoosimDensity(woosimDensityState: MutableState<Int>) = woosimDensityState.value

fun setWoosimDensity(woosimDensityState: MutableState<Int>, value: Int) {
    woosimDensityState.value = value
}

fun getWoosimBrightnessOffset(woosimBrightnessOffsetState: MutableState<Float>) = woosimBrightnessOffsetState.value

fun setWoosimBrightnessOffset(woosimBrightnessOffsetState: MutableState<Float>, value: Float) {
    woosimBrightnessOffsetState.value = value
}

fun getWoosimContrastLevel(woosimContrastLevelState: MutableState<Float>) = woosimContrastLevelState.value

fun setWoosimContrastLevel(woosimContrastLevelState: MutableState<Float>, value: Float) {
    woosimContrastLevelState.value = value
}

fun getWoosimThreshold(woosimThresholdState: MutableState<Int>) = woosimThresholdState.value

fun setWoosimThreshold(woosimThresholdState: MutableState<Int>, value: Int) {
    woosimThresholdState.value = value
}

private fun getAutoDensityAdjustment(autoDensityAdjustmentState: MutableState<Boolean>) = autoDensityAdjustmentState.value

private fun setAutoDensityAdjustment(autoDensityAdjustmentState: MutableState<Boolean>, value: Boolean) {
    autoDensityAdjustmentState.value = value
}

fun getUseAdvancedProcessing(useAdvancedProcessingState: MutableState<Boolean>) = useAdvancedProcessingState.value

fun setUseAdvancedProcessing(useAdvancedProcessingState: MutableState<Boolean>, value: Boolean) {
    useAdvancedProcessingState.value = value
}

fun getEnableSupersampling(enableSupersamplingState: MutableState<Boolean>) = enableSupersamplingState.value

fun setEnableSupersampling(enableSupersamplingState: MutableState<Boolean>, value: Boolean) {
    enableSupersamplingState.value = value
}

fun getEnableLanczosDownsampling(enableLanczosDownsamplingState: MutableState<Boolean>) = enableLanczosDownsamplingState.value

fun setEnableLanczosDownsampling(enableLanczosDownsamplingState: MutableState<Boolean>, value: Boolean) {
    enableLanczosDownsamplingState.value = value
}

fun getEnableAdaptiveThreshold(enableAdaptiveThresholdState: MutableState<Boolean>) = enableAdaptiveThresholdState.value

fun setEnableAdaptiveThreshold(enableAdaptiveThresholdState: MutableState<Boolean>, value: Boolean) {
    enableAdaptiveThresholdState.value = value
}

fun getEnableAtkinsonDithering(enableAtkinsonDitheringState: MutableState<Boolean>) = enableAtkinsonDitheringState.value

fun setEnableAtkinsonDithering(enableAtkinsonDitheringState: MutableState<Boolean>, value: Boolean) {
    enableAtkinsonDitheringState.value = value
}

fun getEnableEdgeEnhancement(enableEdgeEnhancementState: MutableState<Boolean>) = enableEdgeEnhancementState.value

fun setEnableEdgeEnhancement(enableEdgeEnhancementState: MutableState<Boolean>, value: Boolean) {
    enableEdgeEnhancementState.value = value
}

fun getEnableThermalOptimization(enableThermalOptimizationState: MutableState<Boolean>) = enableThermalOptimizationState.value

fun setEnableThermalOptimization(enableThermalOptimizationState: MutableState<Boolean>, value: Boolean) {
    enableThermalOptimizationState.value = value
}

fun getSupersamplingFactor(supersamplingFactorState: MutableState<Float>) = supersamplingFactorState.value

fun setSupersamplingFactor(supersamplingFactorState: MutableState<Float>, value: Float) {
    supersamplingFactorState.value = value
}

fun getGammaCorrection(gammaCorrectionState: MutableState<Float>) = gammaCorrectionState.value

fun setGammaCorrection(gammaCorrectionState: MutableState<Float>, value: Float) {
    gammaCorrectionState.value = value
}

fun getContrastEnhancement(contrastEnhancementState: MutableState<Float>) = contrastEnhancementState.value

fun setContrastEnhancement(contrastEnhancementState: MutableState<Float>, value: Float) {
    contrastEnhancementState.value = value
}

fun getEdgeStrength(edgeStrengthState: MutableState<Float>) = edgeStrengthState.value

fun setEdgeStrength(edgeStrengthState: MutableState<Float>, value: Float) {
    edgeStrengthState.value = value
}

// === BMP 24비트 설정 ===
fun getUseBmp24HighQuality(useBmp24HighQualityState: MutableState<Boolean>) = useBmp24HighQualityState.value

fun setUseBmp24HighQuality(useBmp24HighQualityState: MutableState<Boolean>, value: Boolean) {
    useBmp24HighQualityState.value = value
}

fun getBmp24UseMaxWidth(bmp24UseMaxWidthState: MutableState<Boolean>) = bmp24UseMaxWidthState.value

fun setBmp24UseMaxWidth(bmp24UseMaxWidthState: MutableState<Boolean>, value: Boolean) {
    bmp24UseMaxWidthState.value = value
}

fun getBmp24CustomWidth(bmp24CustomWidthState: MutableState<Int>) = bmp24CustomWidthState.value

fun setBmp24CustomWidth(bmp24CustomWidthState: MutableState<Int>, value: Int) {
    bmp24CustomWidthState.value = value
}

fun getBmp24EnhanceQuality(bmp24EnhanceQualityState: MutableState<Boolean>) = bmp24EnhanceQualityState.value

fun setBmp24EnhanceQuality(bmp24EnhanceQualityState: MutableState<Boolean>, value: Boolean) {
    bmp24EnhanceQualityState.value = value
}

fun getBmp24EnableDithering(bmp24EnableDitheringState: MutableState<Boolean>) = bmp24EnableDitheringState.value

fun setBmp24EnableDithering(bmp24EnableDitheringState: MutableState<Boolean>, value: Boolean) {
    bmp24EnableDitheringState.value = value
}

fun getBmp24Threshold(bmp24ThresholdState: MutableState<Int>) = bmp24ThresholdState.value

fun setBmp24Threshold(bmp24ThresholdState: MutableState<Int>, value: Int) {
    bmp24ThresholdState.value = value
}

fun getBmp24ContrastLevel(bmp24ContrastLevelState: MutableState<Float>) = bmp24ContrastLevelState.value

fun setBmp24ContrastLevel(bmp24ContrastLevelState: MutableState<Float>, value: Float) {
    bmp24ContrastLevelState.value = value
}

// 이미지 프린트 화면 설정 상태의 읽기/쓰기 함수 (상태 Delegate를 인자로 받음).

// BMP24 관련
internal fun readBmp24BrightnessOffset(bmp24BrightnessOffsetDelegate: MutableState<Float>): Float = bmp24BrightnessOffsetDelegate.value
/**
 * The BMP24 and OpenCV states read and written here are seeded in ImagePrintScreen from fixed
 * literals, not from preferences, so they start from those defaults each time the screen is
 * created.
 */
internal fun writeBmp24BrightnessOffset(bmp24BrightnessOffsetDelegate: MutableState<Float>, value: Float) { bmp24BrightnessOffsetDelegate.value = value }

internal fun readBmp24PrintDensity(bmp24PrintDensityDelegate: MutableState<Int>): Int = bmp24PrintDensityDelegate.value
internal fun writeBmp24PrintDensity(bmp24PrintDensityDelegate: MutableState<Int>, value: Int) { bmp24PrintDensityDelegate.value = value }

internal fun readBmp24FeedLines(bmp24FeedLinesDelegate: MutableState<Int>): Int = bmp24FeedLinesDelegate.value
internal fun writeBmp24FeedLines(bmp24FeedLinesDelegate: MutableState<Int>, value: Int) { bmp24FeedLinesDelegate.value = value }

internal fun readBmp24UseWoosimAPI(bmp24UseWoosimAPIDelegate: MutableState<Boolean>): Boolean = bmp24UseWoosimAPIDelegate.value
internal fun writeBmp24UseWoosimAPI(bmp24UseWoosimAPIDelegate: MutableState<Boolean>, value: Boolean) { bmp24UseWoosimAPIDelegate.value = value }

internal fun readBmp24ForcePageMode(bmp24ForcePageModeDelegate: MutableState<Boolean>): Boolean = bmp24ForcePageModeDelegate.value
internal fun writeBmp24ForcePageMode(bmp24ForcePageModeDelegate: MutableState<Boolean>, value: Boolean) { bmp24ForcePageModeDelegate.value = value }

// OpenCV 관련
internal fun readUseOpenCVProcessing(useOpenCVProcessingDelegate: MutableState<Boolean>): Boolean = useOpenCVProcessingDelegate.value
internal fun writeUseOpenCVProcessing(useOpenCVProcessingDelegate: MutableState<Boolean>, value: Boolean) { useOpenCVProcessingDelegate.value = value }

internal fun readOpenCVNoiseReduction(openCVNoiseReductionDelegate: MutableState<Boolean>): Boolean = openCVNoiseReductionDelegate.value
internal fun writeOpenCVNoiseReduction(openCVNoiseReductionDelegate: MutableState<Boolean>, value: Boolean) { openCVNoiseReductionDelegate.value = value }

internal fun readOpenCVNoiseStrength(openCVNoiseStrengthDelegate: MutableState<Float>): Float = openCVNoiseStrengthDelegate.value
internal fun writeOpenCVNoiseStrength(openCVNoiseStrengthDelegate: MutableState<Float>, value: Float) { openCVNoiseStrengthDelegate.value = value }

internal fun readOpenCVSharpen(openCVSharpenDelegate: MutableState<Boolean>): Boolean = openCVSharpenDelegate.value
internal fun writeOpenCVSharpen(openCVSharpenDelegate: MutableState<Boolean>, value: Boolean) { openCVSharpenDelegate.value = value }

internal fun readOpenCVSharpenStrength(openCVSharpenStrengthDelegate: MutableState<Float>): Float = openCVSharpenStrengthDelegate.value
internal fun writeOpenCVSharpenStrength(openCVSharpenStrengthDelegate: MutableState<Float>, value: Float) { openCVSharpenStrengthDelegate.value = value }

internal fun readOpenCVCLAHE(openCVCLAHEDelegate: MutableState<Boolean>): Boolean = openCVCLAHEDelegate.value
internal fun writeOpenCVCLAHE(openCVCLAHEDelegate: MutableState<Boolean>, value: Boolean) { openCVCLAHEDelegate.value = value }

internal fun readOpenCVCLAHEClipLimit(openCVCLAHEClipLimitDelegate: MutableState<Double>): Double = openCVCLAHEClipLimitDelegate.value
/**
 * The CLAHE clip limit is the one Double among these states, matching mutableStateOf(2.0) in
 * ImagePrintScreen.
 */
internal fun writeOpenCVCLAHEClipLimit(openCVCLAHEClipLimitDelegate: MutableState<Double>, value: Double) { openCVCLAHEClipLimitDelegate.value = value }

internal fun readOpenCVMorphology(openCVMorphologyDelegate: MutableState<Boolean>): Boolean = openCVMorphologyDelegate.value
internal fun writeOpenCVMorphology(openCVMorphologyDelegate: MutableState<Boolean>, value: Boolean) { openCVMorphologyDelegate.value = value }

internal fun readOpenCVMorphologyType(openCVMorphologyTypeDelegate: MutableState<OpenCVImageProcessor.MorphType>): OpenCVImageProcessor.MorphType = openCVMorphologyTypeDelegate.value
internal fun writeOpenCVMorphologyType(openCVMorphologyTypeDelegate: MutableState<OpenCVImageProcessor.MorphType>, value: OpenCVImageProcessor.MorphType) { openCVMorphologyTypeDelegate.value = value }

internal fun readOpenCVBilateralFilter(openCVBilateralFilterDelegate: MutableState<Boolean>): Boolean = openCVBilateralFilterDelegate.value
internal fun writeOpenCVBilateralFilter(openCVBilateralFilterDelegate: MutableState<Boolean>, value: Boolean) { openCVBilateralFilterDelegate.value = value }

internal fun readOpenCVEdgePreserving(openCVEdgePreservingDelegate: MutableState<Boolean>): Boolean = openCVEdgePreservingDelegate.value
internal fun writeOpenCVEdgePreserving(openCVEdgePreservingDelegate: MutableState<Boolean>, value: Boolean) { openCVEdgePreservingDelegate.value = value }

internal fun calculateOptimalWidthScale(bitmap: Bitmap?, density: WoosimLibPrinter.ImageDensity): Float {
    // A missing image returns 1.0, which leaves the width unchanged. The println traces go to
    // standard output, which Android routes to logcat.
    if (bitmap == null) {
        println("calculateOptimalWidthScale: bitmap is null")
        return 1.0f
    }
    
    val imageWidth = bitmap.width
    val imageHeight = bitmap.height
    println("calculateOptimalWidthScale: Image ${imageWidth}x${imageHeight}, Density: $density")
    
    // 기준 너비와 그 너비에서의 기준 스케일
    val referenceWidth = 992f
    val referenceScale = 0.5f
    
    // 밀도별 보정 계수
    val densityMultiplier = when (density) {
        WoosimLibPrinter.ImageDensity.LOW -> 1.6f
        WoosimLibPrinter.ImageDensity.NORMAL -> 1.2f
        WoosimLibPrinter.ImageDensity.HIGH -> 0.8f
        WoosimLibPrinter.ImageDensity.VERY_HIGH -> 1.0f
    }
    
    // 기준 너비 대비 현재 이미지 크기로 스케일 계산
    val baseScale = referenceWidth * referenceScale / imageWidth
    val adjustedScale = baseScale * densityMultiplier
    
    println("calculateOptimalWidthScale: baseScale=$baseScale, densityFactor=$densityMultiplier, calculated=$adjustedScale")
    
    // 스케일 범위: 0.3~1.5
    val finalScale = adjustedScale.coerceIn(0.3f, 1.5f)
    println("calculateOptimalWidthScale: final scale=$finalScale")
    
    return finalScale
}

// 프린터 타입 선택 (WOOSIM, WSP)
internal fun readPrinterType(printerTypeDelegate: MutableState<String>): String = printerTypeDelegate.value
/**
 * writePrinterType changes only the in-memory state; the printer_type value in preferences is
 * untouched.
 */
internal fun writePrinterType(printerTypeDelegate: MutableState<String>, value: String) { printerTypeDelegate.value = value }

private fun detectPrinterType(device: BluetoothDevice): String {
    // Names are compared in upper case, and a null name becomes an empty string. WOOSIM is tested
    // first, so "WOOSIM WSP" gives WOOSIMLIB. A name containing WSP or 450, such as "PRINTER-450",
    // gives WSP. Anything else, an unnamed device included, falls back to WOOSIMLIB.
    val deviceName = device.name?.uppercase() ?: ""
    
    // WOOSIM 프린터 우선 체크
    return when {
        deviceName.contains("WOOSIM") -> "WOOSIMLIB"
        deviceName.contains("WSP") || deviceName.contains("i450") || deviceName.contains("450") -> "WSP"
        else -> "WOOSIMLIB"
    }
}

// 활성화된 프린터를 통합해서 반환하는 함수
private fun getActivePrinter(
    woosimPrinter: WoosimPrinter,
    woosimLibPrinter: WoosimLibPrinter,
    wspPrinter: WSPi450Printer,
    printerTypeDelegate: androidx.compose.runtime.MutableState<String>
): Any {
    // Returns Any, so callers must check the type, as printDirectlyToPrinter does with is. WOOSIM
    // maps to WoosimPrinter, WSP to WSPi450Printer, and every other string, WOOSIMLIB and unknown
    // values included, to WoosimLibPrinter.
    return when (readPrinterType(printerTypeDelegate)) {
        "WOOSIM" -> woosimPrinter
        "WSP" -> wspPrinter
        else -> woosimLibPrinter
    }
}

private suspend fun printWithWoosimLib(
    printer: WoosimLibPrinter,
    bitmap: Bitmap,
    connectedDevice: BluetoothDevice?,
    onPrintStart: () -> Unit,
    onPrintComplete: () -> Unit,
    onError: (String) -> Unit
) {
    // The steps run in a fixed order: initialize, text header, image, footer, cut. The bitmap is
    // passed on without resizeBitmapForPrinter. Each false result calls onError and returns
    // without onPrintComplete.
    if (connectedDevice == null) {
        onError("프린터가 연결되지 않았습니다")
        return
    }

    onPrintStart()
    
    try {
        // 프린터 초기화
        if (!printer.initializePrinter()) {
            onError("WoosimLib 프린터 초기화 실패")
            return
        }
        
        // 헤더 인쇄
        val headerText = "WoosimLib 이미지 인쇄 (113mm)"
        if (!printer.printHeader(headerText)) {
            onError("WoosimLib 헤더 인쇄 실패")
            return
        }
        
        // 이미지 인쇄
        if (!printer.printImage(bitmap)) {
            onError("WoosimLib 이미지 인쇄 실패")
            return
        }
        
        // 푸터 인쇄
        val footerText = "인쇄 완료"
        if (!printer.printFooter(footerText)) {
            onError("WoosimLib 푸터 인쇄 실패")
            return
        }
        
        // 용지 자르기
        if (!printer.cutPaper()) {
            onError("WoosimLib 용지 자르기 실패")
            return
        }
        
        onPrintComplete()
        
    } catch (e: Exception) {
        onError("WoosimLib 인쇄 중 오류 발생: ${e.message}")
    }
}

private suspend fun printImageWithMethod(
    woosimLibPrinter: WoosimLibPrinter,
    bitmap: Bitmap,
    method: String,
    onComplete: () -> Unit,
    onError: (String) -> Unit
): Boolean {
    // The method string picks the printing routine by exact match. The return false in the else
    // branch leaves the whole function, so an unknown method never reaches onComplete. Success
    // calls onComplete and returns true; a false result or an exception calls onError and returns
    // false, so callers get both a callback and the boolean.
    return try {
        val success = when (method) {
            "ESC_STAR" -> {
                // ESC/POS 이미지 인쇄 방식
                woosimLibPrinter.printImage(bitmap)
            }
            "COLUMN_PRINTING" -> {
                // 열 방식 인쇄
                woosimLibPrinter.printImageWithColumnMethod(bitmap)
            }
            else -> {
                onError("알 수 없는 인쇄 방식: $method")
                return false
            }
        }

        if (success) {
            onComplete()
        } else {
            onError("인쇄 실패")
        }
        success
    } catch (e: Exception) {
        onError("인쇄 중 오류: ${e.message}")
        false
    }
}

/**
 * 메소드에 따른 이미지 인쇄
 */
private suspend fun printImageWithMethodAndSettings(
    woosimLibPrinter: WoosimLibPrinter,
    bitmap: Bitmap,
    method: String,
    settings: WoosimLibPrinter.ImagePrintSettings,
    printSettings: Boolean,
    onComplete: () -> Unit,
    onError: (String) -> Unit
): Boolean {

    try {

        // When printSettings is true, a banner and the settings are printed as text before the
        // image. printText results are not checked in this block, so only an exception stops the
        // job before the image.
        if( printSettings ) {
          try {

            // 1. 헤더 출력
            woosimLibPrinter.printText("=".repeat(40), 1, 0, false)
            woosimLibPrinter.printText("📋 인쇄 설정 정보", 1, 0, true)
            woosimLibPrinter.printText("=".repeat(40), 1, 0, false)

        // 2. 기본 설정
        woosimLibPrinter.printText("📌 기본 설정", 0, 0, true)
        woosimLibPrinter.printText("인쇄 방식: $method", 0, 0, false)
        // The width scale is shown twice: with two decimals, and as a percentage truncated by
        // toInt(). For example, 0.856 prints as "0.86 (85%)".
        woosimLibPrinter.printText("폭 비율: ${String.format("%.2f", settings.widthScale)} (${(settings.widthScale * 100).toInt()}%)", 0, 0, false)
        woosimLibPrinter.printText("임계값: ${settings.threshold}", 0, 0, false)
        woosimLibPrinter.printText("밀도: ${settings.density.description}", 0, 0, false)
        woosimLibPrinter.printText("기본 디더링: ${if (settings.dithering) "사용" else "사용 안함"}", 0, 0, false)

        // 3. 고급 이미지 처리
        if (settings.useAdvancedProcessing) {
            woosimLibPrinter.printText("", 0, 0, false)
            woosimLibPrinter.printText("🚀 고급 이미지 처리: 활성화", 0, 0, true)

            // advancedSettings is nullable. With advanced processing on but no advanced settings
            // object, only the 활성화 line is printed.
            settings.advancedSettings?.let { advanced ->
                woosimLibPrinter.printText("", 0, 0, false)
                woosimLibPrinter.printText("📈 이미지 품질 향상", 0, 0, false)

                // 슈퍼샘플링
                val supersamplingText = if (advanced.enableSupersampling) {
                    "ON (${String.format("%.1f", advanced.supersamplingFactor)}배)"
                } else {
                    "OFF"
                }
                woosimLibPrinter.printText("  슈퍼샘플링: $supersamplingText", 0, 0, false)

                // Lanczos 다운샘플링
                woosimLibPrinter.printText(
                    "  Lanczos 다운샘플링: ${if (advanced.enableLanczosDownsampling) "ON" else "OFF"}",
                    0, 0, false
                )

                woosimLibPrinter.printText("", 0, 0, false)
                woosimLibPrinter.printText("⚫ 이진화 & 디더링", 0, 0, false)
                woosimLibPrinter.printText(
                    "  적응형 임계값: ${if (advanced.enableAdaptiveThreshold) "ON" else "OFF"}",
                    0, 0, false
                )
                woosimLibPrinter.printText(
                    "  Atkinson 디더링: ${if (advanced.enableAtkinsonDithering) "ON" else "OFF"}",
                    0, 0, false
                )

                woosimLibPrinter.printText("", 0, 0, false)
                woosimLibPrinter.printText("✨ 선명도 & 최적화", 0, 0, false)

                val edgeText = if (advanced.enableEdgeEnhancement) {
                    "ON (강도: ${String.format("%.1f", advanced.edgeStrength)})"
                } else {
                    "OFF"
                }
                woosimLibPrinter.printText("  엣지 강화: $edgeText", 0, 0, false)

                woosimLibPrinter.printText(
                    "  감열 최적화: ${if (advanced.enableThermalOptimization) "ON" else "OFF"}",
                    0, 0, false
                )

                // Gamma and contrast lines are printed only while thermal optimization is on.
                if (advanced.enableThermalOptimization) {
                    woosimLibPrinter.printText(
                        "    감마 보정: ${String.format("%.2f", advanced.gammaCorrection)}",
                        0, 0, false
                    )

                    woosimLibPrinter.printText(
                        "    콘트라스트: ${String.format("%.2f", advanced.contrastEnhancement)}배",
                        0, 0, false
                    )
                }
            }
        } else {
            woosimLibPrinter.printText("", 0, 0, false)
            woosimLibPrinter.printText("🚀 고급 이미지 처리: 비활성화", 0, 0, false)
        }

            // 마무리
            woosimLibPrinter.printText("", 0, 0, false)
            woosimLibPrinter.printText("=".repeat(40), 1, 0, false)
            woosimLibPrinter.printText("", 0, 0, false)
          } catch (e: Exception) {
            // A failure in the settings text returns false before the image is sent, so nothing of
            // the photo prints.
            onError("설정값 인쇄 실패: ${e.message}")
            return false
          }
        }



        // 이미지 인쇄 실행

        val success = when (method) {
            "ESC_STAR" -> woosimLibPrinter.printImageWithSettings(bitmap, settings)
            "COLUMN_PRINTING" -> woosimLibPrinter.printImageWithColumnMethodAndSettings(
                bitmap,
                settings
            )

            else -> {
                // Same non-local return as in printImageWithMethod: an unknown method leaves with
                // false, after any settings text has already printed.
                onError("알 수 없는 인쇄 방식: $method")
                return false
            }
        }

        if (success) {
            onComplete()
            return true
        } else {
            onError("인쇄 실패")
            return false
        }
    } catch (e: Exception) {
        onError("인쇄 중 오류: ${e.message}")
        return false
    }
}

internal suspend fun printWithWoosimLibAndSettings(
    woosimLibPrinter: WoosimLibPrinter,
    bitmap: Bitmap,
    settings: WoosimLibPrinter.ImagePrintSettings,
    printSettings: Boolean,
    titlePrintEnabled: Boolean,
    serviceName: String,
    logoImage: Bitmap?,
    connectedDevice: BluetoothDevice?,
    onPrintStart: () -> Unit,
    onPrintComplete: () -> Unit,
    onError: (String) -> Unit
) {
    // The steps run in a fixed order: device check, onPrintStart, initialize, title image or text
    // header, optional settings text, image, footer, cut, onPrintComplete. Title problems are only
    // logged; every other failure calls onError and returns.
    if (connectedDevice == null) {
        onError("프린터가 연결되지 않았습니다")
        return
    }
    
    onPrintStart()
    
    try {
        // 1. 프린터 초기화
        if (!woosimLibPrinter.initializePrinter()) {
            onError("WoosimLib 프린터 초기화 실패")
            return
        }
        
        // 2. 헤더 인쇄
        val headerTitle = if (printSettings) "WoosimLib 설정 인쇄 (113mm)" else "WoosimLib 이미지 인쇄 (113mm)"
        
        if (titlePrintEnabled) {
            // 타이틀과 로고로 헤더 이미지 생성
            try {
                // The title image is printed with a copy of the user's settings in which only
                // widthScale is forced to 1.0 and threshold to 128. Density, dithering and any
                // advanced options still apply to the header.
                val headerBitmap = createHeaderBitmap(serviceName, logoImage)
                
                // 타이틀 영역용 설정 (폭 비율 1.0, 임계값 128)
                val headerSettings = settings.copy(
                    widthScale = 1.0f,
                    threshold = 128
                )
                
                val headerSuccess = woosimLibPrinter.printImageWithSettings(headerBitmap, headerSettings)
                if (!headerSuccess) {
                    Log.e("AdminActivity", "타이틀 영역 인쇄 실패")
                }
                
                // The blank line after the title is printed only when building and printing the
                // header did not throw.
                woosimLibPrinter.printText("", 1) // 빈 줄
            } catch (e: Exception) {
                Log.e("AdminActivity", "타이틀 생성 중 오류: ${e.message}")
            }
        } else {
            // 타이틀 없이 간단한 헤더만 인쇄
            if (!woosimLibPrinter.printHeader(headerTitle)) {
                onError("WoosimLib 헤더 인쇄 실패")
                return
            }
        }
        
        // 3. 설정 정보 인쇄 (옵션)
        if (printSettings) {
            // Unlike the settings block in printImageWithMethodAndSettings, each line here is
            // checked, and a false result stops the job. The width is shown with one decimal, so
            // 0.856 prints as 0.9.
            var success = woosimLibPrinter.printText("설정 정보:", 0, bold = true)
            if (!success) { onError("설정 정보 인쇄 실패"); return }
            
            success = woosimLibPrinter.printText("폭 비율: ${String.format("%.1f", settings.widthScale)}")
            if (!success) { onError("폭 비율 정보 인쇄 실패"); return }
            
            success = woosimLibPrinter.printText("임계값: ${settings.threshold}")
            if (!success) { onError("임계값 정보 인쇄 실패"); return }
            
            success = woosimLibPrinter.printText("밀도: ${settings.density.description}")
            if (!success) { onError("밀도 정보 인쇄 실패"); return }
            
            success = woosimLibPrinter.printText("디더링: ${if (settings.dithering) "사용" else "사용 안함"}")
            if (!success) { onError("디더링 정보 인쇄 실패"); return }
            
            success = woosimLibPrinter.printText("-".repeat(40))
            if (!success) { onError("구분선 인쇄 실패"); return }
        }
        
        // 4. 이미지 인쇄 (WoosimLib 설정 적용)
        val imageSuccess = woosimLibPrinter.printImageWithSettings(bitmap, settings)
        if (!imageSuccess) {
            onError("WoosimLib 설정 이미지 인쇄 실패")
            return
        }
        
        // 5. 푸터 인쇄
        if (!woosimLibPrinter.printFooter("설정 인쇄 완료")) {
            onError("WoosimLib 푸터 인쇄 실패")
            return
        }
        
        // 6. 용지 자르기
        if (!woosimLibPrinter.cutPaper()) {
            onError("WoosimLib 용지 자르기 실패")
            return
        }
        
        onPrintComplete()
        
    } catch (e: Exception) {
        onError("WoosimLib 설정 인쇄 중 오류 발생: ${e.message}")
    }
}
