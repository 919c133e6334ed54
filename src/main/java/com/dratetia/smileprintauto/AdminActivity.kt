package com.dratetia.smileprintauto

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.ui.unit.dp
import com.dratetia.smileprintauto.fcm.DeviceRegistrationManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.dratetia.smileprintauto.ai.AISettings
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
    // Every failure ends in null and is only logged, so a corrupt or missing image looks the same
    // to callers as no image.
    return try {
        // This key must stay the same as the one saveTestImage writes. A null default means "never
        // saved" and returns without decoding.
        val savedImageBase64 = sharedPrefs.getString("admin_test_image", null)
        if (savedImageBase64 != null) {
            // Text that is not valid Base64 throws IllegalArgumentException, and the catch below
            // turns that into null.
            val imageBytes = Base64.decode(savedImageBase64, Base64.DEFAULT)
            // BitmapFactory returns null rather than throwing when the bytes are not a decodable
            // image, so a null result can come from here too.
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
 * Stores the bitmap as Base64 text because SharedPreferences holds only primitives and strings.
 * Errors are logged and swallowed, so the caller gets no signal that the save failed.
 */
fun saveTestImage(sharedPrefs: SharedPreferences, bitmap: Bitmap) {
    try {
        val byteArrayOutputStream = java.io.ByteArrayOutputStream()
        // JPEG at quality 80 is lossy and has no alpha channel, so a reload gives back a slightly
        // degraded, opaque image, not the original pixels.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
        val imageBytes = byteArrayOutputStream.toByteArray()
        // Base64 grows the data by about a third, and DEFAULT also inserts line breaks. For
        // example, a 30,000-byte JPEG becomes 40,000 characters plus newlines, all held in the
        // preferences file.
        val imageBase64 = Base64.encodeToString(imageBytes, Base64.DEFAULT)

        // apply() writes to disk asynchronously and returns at once. A read in the same process
        // still sees the new value, but a crash right after may lose it.
        sharedPrefs.edit()
            .putString("admin_test_image", imageBase64)
            .apply()

        // The size logged is the JPEG byte count, not the longer Base64 string that was stored.
        Log.d("AdminActivity", "Test image saved: ${imageBytes.size} bytes")
    } catch (e: Exception) {
        Log.e("AdminActivity", "Failed to save test image", e)
    }
}

// 화면 상태 위임 접근 함수들
private fun getSelectedImageUri(selectedImageUri: MutableState<Uri?>): Uri? = selectedImageUri.value
/**
 * Each pair only reads or writes the state it is given. Assigning value makes Compose recompose
 * whatever reads that state, and the setters do not compare old and new values themselves.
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
fun setConnectedPrinter(connectedPrinter: MutableState<BluetoothDevice?>, value: BluetoothDevice?) { connectedPrinter.value = value }

fun getIsPrinting(isPrinting: MutableState<Boolean>): Boolean = isPrinting.value
fun setIsPrinting(isPrinting: MutableState<Boolean>, value: Boolean) { isPrinting.value = value }

fun getConnectionStatus(connectionStatus: MutableState<String>): String = connectionStatus.value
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

/**
 * The state is typed Any?, so readers must cast it to the prompt type they expect. A wrong cast
 * fails only at runtime.
 */
fun getSelectedPromptForEdit(selectedPromptForEdit: MutableState<Any?>): Any? = selectedPromptForEdit.value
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
 * On API 33+ the photo picker opens directly with no permission check. Below that, the picker
 * opens only if READ_EXTERNAL_STORAGE is already granted. Otherwise this call only requests the
 * permission and does not open any picker.
 */
internal fun checkPermissionAndSelectImage(
    context: android.content.Context,
    permissionLauncher: androidx.activity.result.ActivityResultLauncher<String>,
    photoPickerLauncher: androidx.activity.result.ActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest>,
    legacyGalleryLauncher: androidx.activity.result.ActivityResultLauncher<String>
) {
    // Android 13+ (API 33) 이상은 Photo Picker 사용 - 권한 불필요
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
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

private fun selectImageFromGallery(
    photoPickerLauncher: androidx.activity.result.ActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest>,
    legacyGalleryLauncher: androidx.activity.result.ActivityResultLauncher<String>
) {
    // The SDK check repeats here because this is reached from both branches above. On API 32 and
    // lower it must use the legacy launcher, which takes a MIME filter instead of a
    // PickVisualMediaRequest.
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
 * Decodes the whole image at full size on Dispatchers.IO. The callbacks run on coroutineScope's
 * own dispatcher.
 */
private fun loadImageFromUri(
    contentResolver: android.content.ContentResolver,
    uri: Uri,
    onLoading: (Boolean) -> Unit,
    onSuccess: (Bitmap) -> Unit,
    onError: () -> Unit,
    coroutineScope: CoroutineScope
) {
    // onLoading(true) runs on the caller's dispatcher before decoding moves to IO. Only
    // IOException reaches onError. onLoading(false) runs in finally whatever the outcome, so the
    // loading flag is cleared even when another exception escapes.
    coroutineScope.launch {
        onLoading(true)
        try {
            // withContext로 IO 스레드에서 이미지 로드
            val bitmap = withContext(Dispatchers.IO) {
                // This is null when the resolver gives no stream for the URI. decodeStream also
                // returns null when the bytes are not a decodable image.
                contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }

            // 성공 시 처리
            onSuccess(bitmap!!)

        } catch (e: IOException) {
            // 파일을 읽을 수 없을 때
            onError()
        } finally {
            // 로딩 종료
            onLoading(false)
        }
    }

}

private fun createHeaderBitmap(callName: String, logoBitmap: Bitmap?): Bitmap {
    val totalWidth = 384  // 고정 프린터 너비
    val sidePadding = 20
    val contentWidth = totalWidth - (sidePadding * 2)
    
    // 헤더 높이 계산 (로고 또는 제목 + 날짜 시간)
    val logoHeight = if (logoBitmap != null) 80 else 60
    val dateTimeHeight = 25
    // Logo case: 20 + 80 + 25 + 20 = 145 px; title case: 20 + 60 + 25 + 20 = 125 px.
    val totalHeight = sidePadding + logoHeight + dateTimeHeight + sidePadding
    
    // RGB_565 has no alpha, so the white fill below is the background any transparent logo pixels
    // end up on.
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
            // Hardware bitmaps can't be read pixel by pixel for scaling, so a software ARGB_8888
            // copy is made; if the copy fails, the original is used.
            logoBitmap.copy(Bitmap.Config.ARGB_8888, false) ?: logoBitmap
        } else {
            logoBitmap
        }
        val scaledHeight = 60  // 로고 높이 고정
        val logoAspectRatio = softwareLogo.width.toFloat() / softwareLogo.height.toFloat()
        // For example, a 200x100 logo becomes 120x60, centred at x = (384 - 120) / 2 = 132.
        val scaledWidth = (scaledHeight * logoAspectRatio).toInt()
        
        val scaledLogo = Bitmap.createScaledBitmap(
            softwareLogo,
            scaledWidth,
            scaledHeight,
            true
        )
        
        val leftMargin = (totalWidth - scaledWidth) / 2f
        canvas.drawBitmap(scaledLogo, leftMargin, currentY, paint)
        currentY += scaledHeight + 10
    } else {
        // 로고가 없으면 제목 텍스트 그리기
        paint.textSize = 24f
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        val textBounds = android.graphics.Rect()
        val callNameLength = callName.length
        paint.getTextBounds(callName, 0, callNameLength, textBounds)
        val textX = (totalWidth - textBounds.width()) / 2f
        // drawText takes the baseline as y, so +30 keeps the 24 px title below currentY.
        canvas.drawText(callName, textX, currentY + 30, paint)
        currentY += 50f
    }
    
    // 구분선
    paint.strokeWidth = 1f
    canvas.drawLine(sidePadding.toFloat(), currentY, (totalWidth - sidePadding).toFloat(), currentY, paint)
    currentY += 10f
    
    // 출력 날짜와 시간 (한국어 형식)
    val dateTimeFormat = SimpleDateFormat("yyyy년 MM월 dd일 HH:mm", Locale.KOREA)
    val printDateTime = dateTimeFormat.format(Date())
    
    paint.textSize = 12f
    paint.typeface = Typeface.DEFAULT
    val dateTimeBounds = android.graphics.Rect()
    paint.getTextBounds(printDateTime, 0, printDateTime.length, dateTimeBounds)
    val dateTimeX = (totalWidth - dateTimeBounds.width()) / 2f
    canvas.drawText(printDateTime, dateTimeX, currentY + 12, paint)
    
    return headerBitmap
}


/**
 * 사진 Bitmap 생성
 */
private fun createPhotoBitmap(photoBitmap: Bitmap, adjustedScale: Float): Bitmap {
    // toInt truncates, so a scale that takes either side below 1 px gives 0, which
    // createScaledBitmap rejects.
    val scaledPhotoWidth = (photoBitmap.width * adjustedScale).toInt()
    val scaledPhotoHeight = (photoBitmap.height * adjustedScale).toInt()
    return Bitmap.createScaledBitmap(photoBitmap, scaledPhotoWidth, scaledPhotoHeight, true)
}

/**
 * 관리자 화면. 키오스크의 비밀번호 대화상자와 IPP 서버 알림에서 열린다.
 */
class AdminActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                ImagePrintScreen()
            }
        }
    }
}

/** 관리자 화면의 섹션 (탭 하나에 하나씩) */
internal val adminSections = listOf("테스트 이미지", "키오스크 설정", "기기 정보")

/**
 * 관리자 화면: 조각 클래스들이 받는 상태를 기억하고, 런처를 등록하고, 섹션별로 구성한다.
 */
@Composable
fun ImagePrintScreen() {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val sharedPrefs = remember { context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE) }

    // 테스트 이미지
    val selectedImageUri = remember { mutableStateOf<Uri?>(null) }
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
    val woosimDensity = remember { mutableStateOf(sharedPrefs.getInt("woosim_density", sharedPrefs.getInt("bixolon_density", 11))) }
    val woosimBrightnessOffset = remember { mutableStateOf(sharedPrefs.getFloat("woosim_brightness_offset", -10f)) }
    val woosimContrastLevel = remember { mutableStateOf(sharedPrefs.getFloat("woosim_contrast_level", 1.2f)) }
    val woosimThreshold = remember { mutableStateOf(sharedPrefs.getInt("woosim_threshold", 128)) }
    val defaultFrontCamera = remember { mutableStateOf(sharedPrefs.getBoolean("default_front_camera", false)) }
    val paperWidthMm = remember { mutableStateOf(sharedPrefs.getInt("paper_width_mm", 113)) }
    val woosimPrintMode = remember { mutableStateOf(sharedPrefs.getString("woosim_print_mode", "fast") ?: "fast") }

    // 관리자 비밀번호
    val adminPassword = remember { mutableStateOf(sharedPrefs.getString("admin_password", "1234") ?: "1234") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }

    // 기기 정보
    val deviceId = remember { mutableStateOf("") }
    val deviceLocation = remember { mutableStateOf(DeviceRegistrationManager.getDeviceLocation(context)) }
    val isEditingLocation = remember { mutableStateOf(false) }
    val locationInput = remember { mutableStateOf(deviceLocation.value) }
    LaunchedEffect(Unit) { loadDeviceId(context, deviceId) }

    // 런처: 사진 선택기(API 33+), 갤러리(이전 버전), 저장소 권한, 로고 선택기
    val photoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            selectedImageUri.value = uri
            loadImageFromUri(context.contentResolver, uri, PhotoPickerLoadingCallback(isLoading), PhotoPickerImageCallback(selectedImageBitmap, sharedPrefs), PhotoPickerLoadFailed(context), coroutineScope)
        }
    }
    val legacyGalleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedImageUri.value = uri
            loadImageFromUri(context.contentResolver, uri, LegacyGalleryLoadingCallback(isLoading), LegacyGalleryImageCallback(selectedImageBitmap, sharedPrefs), LegacyGalleryLoadFailed(context), coroutineScope)
        }
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) legacyGalleryLauncher.launch("image/*")
    }
    val logoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            loadImageFromUri(context.contentResolver, uri, PhotoPickerLoadingCallback(isLoading), { bitmap ->
                saveLogoImage(sharedPrefs, bitmap)
                logoImage.value = bitmap
            }, PhotoPickerLoadFailed(context), coroutineScope)
        }
    }

    val settingsContent = remember {
        ImagePrintScreenSettingsContent(
            logoImage, logoPickerLauncher, sharedPrefs, isEditingServiceName, serviceName, context,
            showPasswordChangeDialog, coroutineScope, showFrontCamera, showRearCamera, showGallery,
            showSystemCamera, showSystemCameraVideo, showWidthScale, showPreview, showGallerySave,
            titlePrintEnabled, printDateTime, overlayPrint, autoRotateLandscape, footerPrintEnabled,
            footerUrl, footerDescription, bixolonDensity, woosimDensity, woosimBrightnessOffset,
            woosimContrastLevel, woosimThreshold, defaultFrontCamera
        )
    }

    var selectedSection by rememberSaveable { mutableStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        Text("관리자 설정", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(16.dp))
        ScrollableTabRow(selectedTabIndex = selectedSection, edgePadding = 8.dp) {
            adminSections.forEachIndexed { index, title ->
                Tab(selected = selectedSection == index, onClick = { selectedSection = index }, text = { Text(title) })
            }
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            when (adminSections[selectedSection]) {
                "테스트 이미지" -> {
                    Text("테스트 이미지", style = MaterialTheme.typography.titleMedium)
                    selectedImageBitmap.value?.let {
                        Image(it.asImageBitmap(), "테스트 이미지", Modifier.fillMaxWidth().height(200.dp))
                    } ?: Text("선택된 이미지 없음")
                    if (isLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                    Row {
                        Button(CheckPermissionAndSelectImageAction(context, permissionLauncher, photoPickerLauncher, legacyGalleryLauncher)) { Text("이미지 선택") }
                        Spacer(Modifier.width(8.dp))
                        OutlinedButton(ClearSelectedImageAction(sharedPrefs, context, selectedImageBitmap, selectedImageUri)) { Text("이미지 초기화") }
                    }
                    generatedImageBitmap.value?.let {
                        Text("생성된 이미지", style = MaterialTheme.typography.titleSmall)
                        Image(it.asImageBitmap(), "생성된 이미지", Modifier.fillMaxWidth().height(200.dp))
                        Row {
                            Button(SetGeneratedAsOriginal(it, context, selectedImageBitmap, generatedImageBitmap, sharedPrefs)) { Text("원본으로 설정") }
                            Spacer(Modifier.width(8.dp))
                            OutlinedButton(DeleteGeneratedImage(context, generatedImageBitmap)) { Text("삭제") }
                        }
                    }
                }
                "키오스크 설정" -> {
                    settingsContent.Content()
                    HorizontalDivider()
                    Text("용지 폭: ${paperWidthMm.value}mm")
                    Row {
                        FilterChip(paperWidthMm.value == 80, SetPaperWidth80mmAction(sharedPrefs, paperWidthMm), { Text("80mm") })
                        Spacer(Modifier.width(8.dp))
                        FilterChip(paperWidthMm.value == 113, SetPaperWidth113mmAction(sharedPrefs, paperWidthMm), { Text("113mm") })
                    }
                    Text("Woosim 인쇄 모드: ${woosimPrintMode.value}")
                    Row {
                        FilterChip(woosimPrintMode.value == "fast", SetWoosimFastModeAction(sharedPrefs, woosimPrintMode), { Text("빠른 모드") })
                        Spacer(Modifier.width(8.dp))
                        FilterChip(woosimPrintMode.value == "stable", SetWoosimStableModeAction(sharedPrefs, woosimPrintMode), { Text("안정 모드") })
                    }
                }
                "기기 정보" -> {
                    Text("기기 정보", style = MaterialTheme.typography.titleMedium)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("기기 ID: ${deviceId.value}", Modifier.weight(1f))
                        TextButton(CopyDeviceIdAction(context, deviceId)) { Text("복사") }
                    }
                    if (isEditingLocation.value) {
                        OutlinedTextField(locationInput.value, UpdateLocationInputAction(locationInput), Modifier.fillMaxWidth(), label = { Text("설치 위치") })
                        Button(SaveLocationAction(coroutineScope, context, locationInput, deviceLocation, isEditingLocation)) { Text("위치 저장") }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("설치 위치: ${deviceLocation.value}", Modifier.weight(1f))
                            TextButton({ locationInput.value = deviceLocation.value; isEditingLocation.value = true }) { Text("편집") }
                        }
                    }
                }
            }
        }
    }

    if (showPasswordChangeDialog.value) {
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
                OutlinedTextField(getNewPassword(newPassword), NewPasswordChangeListener(newPassword), label = { Text("새 비밀번호") }, visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(getConfirmPassword(confirmPassword), ConfirmPasswordChangeListener(confirmPassword), label = { Text("비밀번호 확인") }, visualTransformation = PasswordVisualTransformation())
            }
        },
        confirmButton = {
            TextButton({
                if (newPassword.value.isEmpty() || newPassword.value != confirmPassword.value) {
                    Toast.makeText(context, "비밀번호가 일치하지 않습니다", Toast.LENGTH_SHORT).show()
                } else {
                    sharedPrefs.edit().putString("admin_password", newPassword.value).apply()
                    setAdminPassword(adminPassword, newPassword.value)
                    Toast.makeText(context, "비밀번호가 변경되었습니다", Toast.LENGTH_SHORT).show()
                    close()
                }
            }) { Text("변경") }
        },
        dismissButton = { TextButton(close) { Text("취소") } }
    )
}

/** 로고는 인쇄 경로가 읽는 형식(logo_image, Base64 PNG)으로 저장 */
private fun saveLogoImage(sharedPrefs: SharedPreferences, bitmap: Bitmap) {
    val out = java.io.ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    sharedPrefs.edit().putString("logo_image", Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)).apply()
}

private fun loadLogoImage(sharedPrefs: SharedPreferences): Bitmap? =
    sharedPrefs.getString("logo_image", null)?.let {
        val bytes = Base64.decode(it, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
