/*
 * Holds the camera screen's UI state and its button settings as StateFlows. Both are filled from
 * the "AppSettings" preferences at creation, and a clock string is refreshed every second. The
 * screen drives countdown, capture, password, printing and AI-generation steps through small
 * methods, each of which copies one change into the screen state. AI caricature work goes through
 * AIManager and reports back to both state and a caller callback. One second after creation the
 * printer manager is fetched on the IO dispatcher, a connection listener is attached, and printer
 * status is re-read into state at several points until onCleared disconnects it.
 */
package com.dratetia.smileprintauto.ui.screens.viewmodel

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dratetia.smileprintauto.ai.AIGenerationResult
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings
import com.dratetia.smileprintauto.printer.UnifiedPrinterManager
import com.dratetia.smileprintauto.printer.UnifiedPrinterManagerSingleton
import com.dratetia.smileprintauto.ui.screens.state.CameraScreenState
import com.dratetia.smileprintauto.ui.screens.state.CameraSettingsState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class CameraViewModel(application: Application) : AndroidViewModel(application) {
    internal val TAG = "CameraViewModel"
    /**
     * The application context lives as long as the process, so keeping it in a field does not hold
     * on to any Activity.
     */
    private val context = application.applicationContext
    /**
     * Every setting read here comes from this file: service name, logo, camera buttons, print
     * options, admin password and printer type.
     */
    private val sharedPrefs: SharedPreferences =
        context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
    private val printerPrefs: SharedPreferences =
        context.getSharedPreferences("printer_prefs", Context.MODE_PRIVATE)

    // AI 매니저
    private val aiManager = AIManager(context)

    // 공유 프린터 매니저
    var unifiedPrinterManager: UnifiedPrinterManager? = null
        /**
         * Only this class assigns it, in initializePrinter and reconnectPrinter. It stays null for
         * at least the first second after construction, so every use goes through a safe call.
         */
        private set

    /**
     * Every change goes through update with copy, which retries atomically, so concurrent writers
     * from the clock loop and the printer callbacks do not drop each other's fields.
     */
    internal val _screenState = MutableStateFlow(CameraScreenState())
    val screenState: StateFlow<CameraScreenState> = _screenState.asStateFlow()

    private val _settingsState = MutableStateFlow(CameraSettingsState())
    val settingsState: StateFlow<CameraSettingsState> = _settingsState.asStateFlow()

    // CameraX 관련
    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null

    // AI 설정
    private val _aiSettings = MutableStateFlow(aiManager.loadAISettings())
    /**
     * Read once at construction; only reloadSettings replaces it afterwards.
     */
    val aiSettings: StateFlow<AISettings> = _aiSettings.asStateFlow()

    init {
        loadInitialState()
        startDateTimeUpdater()

        // 프린터 초기화
        viewModelScope.launch {
            // Until this delay ends and updatePrinterStatus first runs, the printer fields in
            // screen state keep their CameraScreenState defaults.
            kotlinx.coroutines.delay(1000)
            initializePrinter()
        }
    }

    /**
     * The ViewModel only stores the CameraX provider and capture use case that the screen hands
     * it; nothing here binds, unbinds or uses them.
     */
    fun getCameraProvider(): ProcessCameraProvider? = cameraProvider
    fun setCameraProvider(cameraProvider: ProcessCameraProvider?) {
        this.cameraProvider = cameraProvider
    }

    fun getImageCapture(): ImageCapture? = imageCapture
    fun setImageCapture(imageCapture: ImageCapture?) {
        this.imageCapture = imageCapture
    }

    private fun loadInitialState() {
        val serviceName = sharedPrefs.getString("service_name", "즐거운 사진 서비스") ?: "즐거운 사진 서비스"
        val logoImage = loadLogoImage()

        val showFront = sharedPrefs.getBoolean("show_front_camera", false)
        val showRear = sharedPrefs.getBoolean("show_rear_camera", false)
        val defaultFront = sharedPrefs.getBoolean("default_front_camera", false)

        // If only one camera button is enabled, that side is forced: front-only gives true and
        // rear-only gives false. With both or neither enabled, default_front_camera decides.
        val initialIsFront = when {
            showFront && !showRear -> true
            !showFront && showRear -> false
            else -> defaultFront
        }

        // Copying keeps every other field, such as a captured image or printer status, so this is
        // safe to rerun from reloadSettings.
        _screenState.update { it.copy(
            isFrontCamera = initialIsFront,
            serviceName = serviceName,
            logoImage = logoImage,
            currentDateTime = getCurrentDateTime()
        )}

        loadSettingsState()
    }

    fun loadSettingsState() {
        // Unlike the screen state, this is replaced whole. Every flag defaults to false except
        // print_datetime, which defaults to true.
        _settingsState.value = CameraSettingsState(
            showFrontCameraButton = sharedPrefs.getBoolean("show_front_camera", false),
            showRearCameraButton = sharedPrefs.getBoolean("show_rear_camera", false),
            showGalleryButton = sharedPrefs.getBoolean("show_gallery", false),
            showSystemCameraButton = sharedPrefs.getBoolean("show_system_camera", false),
            showSystemCameraVideoButton = sharedPrefs.getBoolean("show_system_camera_video", false),
            showWidthScaleButton = sharedPrefs.getBoolean("show_width_scale", false),
            showPreviewButton = sharedPrefs.getBoolean("show_preview", false),
            showGallerySaveButton = sharedPrefs.getBoolean("show_gallery_save", false),
            titlePrintEnabled = sharedPrefs.getBoolean("title_print_enabled", false),
            printDateTime = sharedPrefs.getBoolean("print_datetime", true),
            overlayPrint = sharedPrefs.getBoolean("overlay_print", false)
        )
    }

    /**
     * The logo is stored as a Base64 string. A malformed string throws and is caught here, while
     * bytes that are not an image make decodeByteArray return null; both cases yield no logo.
     */
    private fun loadLogoImage(): Bitmap? {
        return try {
            val encodedImage = sharedPrefs.getString("logo_image", null)
            if (encodedImage != null) {
                val decodedBytes = Base64.decode(encodedImage, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load logo image", e)
            null
        }
    }

    private fun startDateTimeUpdater() {
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled when the ViewModel is cleared. Each tick
            // emits a new state, so collectors recompose once per second.
            while (true) {
                _screenState.update { it.copy(currentDateTime = getCurrentDateTime()) }
                kotlinx.coroutines.delay(1000)
            }
        }
    }

    private fun getCurrentDateTime(): String {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe,
        // across coroutines.
        val formatter = SimpleDateFormat("yyyy년 MM월 dd일 HH:mm:ss", Locale.KOREAN)
        return formatter.format(Date())
    }

    fun toggleCamera() {
        _screenState.update { it.copy(isFrontCamera = !it.isFrontCamera) }
    }

    fun startCountdown() {
        // Only sets the start value of 3; decrementing is left to callers through updateCountdown.
        _screenState.update { it.copy(isCountingDown = true, countdownValue = 3) }
    }

    fun updateCountdown(value: Int) {
        _screenState.update { it.copy(countdownValue = value) }
    }

    fun setCountingDown(countingDown: Boolean) {
        // Passing true always restarts at 3, even if a countdown is already running.
        if (countingDown) startCountdown() else stopCountdown()
    }

    /**
     * Leaves countdownValue as it was, so the next start must reset it, which startCountdown does.
     */
    fun stopCountdown() {
        _screenState.update { it.copy(isCountingDown = false) }
    }

    // 이미지 캡처 처리
    fun onImageCaptured(bitmap: Bitmap, imageUri: Uri? = null) {
        // Ends any countdown and clears isAIGenerated so that the flag from an earlier AI result
        // does not apply to the new photo.
        _screenState.update { it.copy(
            isCountingDown = false,
            capturedImage = bitmap,
            capturedImageUri = imageUri,
            showCapturedImage = true,
            isAIGenerated = false
        ) }
    }

    fun onRetakePhoto() {
        // Clears both the captured and the progressive image. isPrinting and isAIGenerating are
        // left unchanged.
        _screenState.update { it.copy(
            showCapturedImage = false,
            capturedImage = null,
            capturedImageUri = null,
            progressiveImageBitmap = null,
            isAIGenerated = false,
            showProgressiveImage = false
        ) }
    }

    fun showPasswordDialog() {
        _screenState.update { it.copy(showPasswordDialog = true) }
    }

    fun hidePasswordDialog() {
        // Clearing the input and error here means the dialog always reopens empty;
        // validatePassword relies on this on success.
        _screenState.update { it.copy(
            showPasswordDialog = false,
            passwordInput = "",
            passwordError = false
        ) }
    }

    fun updatePasswordInput(password: String) {
        // Any keystroke clears a previous error flag.
        _screenState.update { it.copy(
            passwordInput = password,
            passwordError = false
        ) }
    }

    /**
     * Compares the typed text with admin_password. On a match the dialog is closed and the input
     * is cleared. On a mismatch the input is kept and passwordError is set, and only the two
     * lengths are logged.
     */
    fun validatePassword(): Boolean {
        val savedPassword = sharedPrefs.getString("admin_password", "1234") ?: "1234"
        val isValid = _screenState.value.passwordInput == savedPassword

        if (isValid) {
            hidePasswordDialog()
            Log.d(TAG, "비밀번호 인증 성공")
        } else {
            _screenState.update { it.copy(passwordError = true) }
            Log.d(TAG, "비밀번호 인증 실패 - 입력: ${_screenState.value.passwordInput.length}자, 저장된 비밀번호: ${savedPassword.length}자")
        }

        return isValid
    }

    fun updateCameraPermission(granted: Boolean) {
        _screenState.update { it.copy(hasCameraPermission = granted) }
    }

    fun updateConnectedPrinter(device: BluetoothDevice?) {
        _screenState.update { it.copy(connectedPrinter = device) }
    }

    fun startPrinting() {
        // The captured image becomes the progressive image. If nothing was captured, the overlay
        // is still shown, but with a null bitmap.
        _screenState.update { it.copy(
            progressiveImageBitmap = it.capturedImage,
            showProgressiveImage = true,
            isPrinting = true
        ) }
    }

    fun stopPrinting() {
        _screenState.update { it.copy(showProgressiveImage = false, isPrinting = false) }
    }

    /**
     * Same effect as stopPrinting.
     */
    fun endTask() = stopPrinting()

    fun setQueueMessage(message: String) {
        _screenState.update { it.copy(queueMessage = message) }
    }

    fun clearQueueMessage() {
        _screenState.update { it.copy(queueMessage = null) }
    }

    fun updatePrinterState(connected: Boolean) {
        _screenState.update { it.copy(printerConnected = connected) }
    }

    /**
     * AI 기능 관련 메서드들
     */
    fun startAIGeneration() {
        // Leaves progressiveImageBitmap as it is, so whatever was shown before stays visible until
        // a result arrives.
        _screenState.update { it.copy(isAIGenerating = true, showProgressiveImage = true) }
    }

    fun onAIGenerationComplete(bitmap: Bitmap) {
        // showProgressiveImage stays true from startAIGeneration, so the generated bitmap appears
        // in the same overlay.
        _screenState.update { it.copy(
            progressiveImageBitmap = bitmap,
            isAIGenerating = false,
            isAIGenerated = true
        ) }
    }

    fun showAIPreviewDialog(bitmap: Bitmap) {
        _screenState.update { it.copy(
            showAIPreviewDialog = true,
            aiPreviewBitmap = bitmap
        ) }
    }

    fun hideAIPreviewDialog() {
        // aiPreviewBitmap is kept after hiding.
        _screenState.update { it.copy(showAIPreviewDialog = false) }
    }

    fun setProgressiveImage(bitmap: Bitmap?, isAIGenerating: Boolean) {
        // Visibility follows the bitmap: null hides the overlay and non-null shows it.
        _screenState.update { it.copy(
            progressiveImageBitmap = bitmap,
            showProgressiveImage = bitmap != null
        )}
    }

    fun setAIGenerating(generating: Boolean) {
        _screenState.update { it.copy(isAIGenerating = generating) }
    }

    fun hideProgressiveImage() {
        _screenState.update { it.copy(showProgressiveImage = false) }
    }

    fun setAIGenerated(generated: Boolean) {
        _screenState.update { it.copy(isAIGenerated = generated) }
    }

    /**
     * AI 그림체 생성 실행
     */
    fun generateAICaricature(
        originalBitmap: Bitmap,
        onComplete: (AIGenerationResult) -> Unit
    ) {
        // Runs on viewModelScope's main dispatcher. State is updated before onComplete is called,
        // so the callback sees the final flags. If the scope is cancelled first, the callback
        // never runs.
        viewModelScope.launch {
            startAIGeneration()

            // Progress values are only logged; no progress reaches the screen state.
            val result = aiManager.generateAICaricature(originalBitmap) { progress ->
                android.util.Log.d(TAG, "AI Processing progress: $progress")
            }

            when (result) {
                is AIGenerationResult.Success -> {
                    onAIGenerationComplete(result.generatedBitmap)
                }
                else -> {
                    // Any non-success result stops generation and hides the overlay, but leaves
                    // progressiveImageBitmap in place.
                    _screenState.update { it.copy(isAIGenerating = false, showProgressiveImage = false) }
                }
            }

            onComplete(result)
        }
    }

    /**
     * 설정 새로고침
     */
    fun reloadSettings() {
        // Also recomputes isFrontCamera from preferences, so a camera side chosen with
        // toggleCamera is reset to the configured initial side.
        loadInitialState()
        _aiSettings.value = aiManager.loadAISettings()

        // 프린터 상태도 다시 확인
        checkPrinterStatus()
    }

    /**
     * 프린터 초기화 (싱글톤 사용)
     */
    private fun initializePrinter() {
        // The whole setup runs on the IO dispatcher; every state refresh below is switched back to
        // Main.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d(TAG, "===== UnifiedPrinterManager 초기화 시작 (백그라운드 스레드) =====")

                // 싱글톤 인스턴스 가져오기
                unifiedPrinterManager = UnifiedPrinterManagerSingleton.getInstance(context)

                // ConnectionListener 설정
                unifiedPrinterManager?.setConnectionListener(object :
                    UnifiedPrinterManager.ConnectionListener {
                    // Listener callbacks may arrive on any thread, so each one launches on
                    // viewModelScope to read status on the main dispatcher.
                    override fun onConnected(deviceName: String) {
                        Log.d(TAG, "프린터 연결 완료: $deviceName")
                        viewModelScope.launch {
                            updatePrinterStatus()
                        }
                    }

                    override fun onDisconnected() {
                        Log.d(TAG, "프린터 연결 해제")
                        viewModelScope.launch {
                            updatePrinterStatus()
                        }
                    }

                    override fun onError(error: String) {
                        Log.e(TAG, "프린터 오류: $error")
                        viewModelScope.launch {
                            updatePrinterStatus()
                        }
                    }
                })

                // BIXOLON USB 등록 확인
                val currentPrinterType = sharedPrefs.getString("printer_type", "WOOSIM") ?: "WOOSIM"
                // The printer type is read once here and reused below, so a type changed during
                // this setup is not noticed.
                if (currentPrinterType == "BIXOLON") {
                    Log.d(TAG, "BIXOLON USB 프린터 - BroadcastReceiver 등록")
                    registerUSBReceiver()
                }

                // 초기화 전 상태 확인
                val isAlreadyConnected = unifiedPrinterManager?.isConnected() ?: false
                val currentType = unifiedPrinterManager?.getCurrentPrinterTypeString() ?: "None"
                Log.d(TAG, "싱글톤 프린터 상태 - 연결: $isAlreadyConnected, 타입: $currentType")

                // 프린터가 이미 연결되어 있지 않은 경우에만 초기화
                if (!isAlreadyConnected) {
                    Log.d(TAG, "프린터가 연결되어 있지 않음 - 초기화 시도 (5초 타임아웃)")

                    // A separate child job is used so that the timeout below only stops waiting.
                    // withTimeoutOrNull does not cancel initJob, so initialization can keep
                    // running after 5 seconds.
                    val initJob = viewModelScope.launch(Dispatchers.IO) {
                        unifiedPrinterManager?.initializePrinter()
                    }

                    // 5초 타임아웃
                    val initResult = withTimeoutOrNull(5000) {
                        initJob.join()
                    }

                    // join returns Unit on completion, so null can only mean the 5-second limit
                    // passed.
                    if (initResult == null) {
                        Log.w(TAG, "프린터 초기화 타임아웃 (5초) - 백그라운드에서 계속 시도")
                    }

                    // 약간의 대기 시간
                    kotlinx.coroutines.delay(500)
                } else {
                    Log.d(TAG, "프린터가 이미 연결되어 있음")
                }

                // UI 업데이트 (메인 스레드에서)
                withContext(Dispatchers.Main) {
                    updatePrinterStatus()
                }

                Log.d(TAG, "프린터 초기화 완료: ${unifiedPrinterManager?.getCurrentPrinterTypeString()}")

                withContext(Dispatchers.Main) {
                    updatePrinterStatus()
                }

                // WOOSIM 프린터인 경우 연결 확인을 위한 추가 작업
                if (currentPrinterType.contains("WOOSIM", ignoreCase = true)) {
                    Log.d(TAG, "⏰ WOOSIM 프린터 - 비동기 연결 완료를 위해 추가 상태 체크 예약")

                    // Two extra reads, at 1 s and 3 s after this point, pick up a connection that
                    // finishes after initializePrinter returns.
                    viewModelScope.launch {
                        kotlinx.coroutines.delay(1000) // 1초 후
                        updatePrinterStatus()
                    }

                    // 한 번 더 체크
                    viewModelScope.launch {
                        kotlinx.coroutines.delay(3000) // 3초 후
                        updatePrinterStatus()
                    }
                }

            } catch (e: Exception) {
                // State is still refreshed so the screen shows what the manager reports. If
                // getInstance itself failed, the manager is null and status falls back to "None"
                // and "not_configured".
                Log.e(TAG, "프린터 초기화 실패", e)
                withContext(Dispatchers.Main) {
                    updatePrinterStatus() // 실패해도 상태 업데이트
                }
            }
        }
    }

    /**
     * 프린터 상태 확인 및 업데이트
     */
    fun checkPrinterStatus() {
        // Launches on the main dispatcher, so it may be called from any thread.
        viewModelScope.launch {
            updatePrinterStatus()
        }
    }

    /**
     * 프린터 상태 업데이트
     */
    internal fun updatePrinterStatus() {
        // Preferences are re-read on every call, so a printer type changed in settings takes
        // effect at the next status check.
        val currentPrinterType = sharedPrefs.getString("printer_type", "WOOSIM") ?: "WOOSIM"

        // 시스템 프린터의 경우 특별 처리
        if (currentPrinterType == "SYSTEM_PRINTER") {
            val systemPrinterIp = sharedPrefs.getString("system_printer_ip", null)
            val systemPrinterName = sharedPrefs.getString("system_printer_name", null)

            // 시스템 프린터가 설정되어 있으면 "연결됨"으로 표시
            val isConnected = !systemPrinterIp.isNullOrEmpty()
            val displayName = systemPrinterName?.takeIf { it.isNotEmpty() } ?: "시스템 프린터"

            Log.d(TAG, "시스템 프린터 상태 업데이트 - 연결: $isConnected, 이름: $displayName, IP: $systemPrinterIp")

            _screenState.update {
                it.copy(
                    connectedPrinter = null,
                    printerConnected = isConnected,
                    printerType = "SYSTEM_PRINTER ($displayName)",
                    printerStatus = if (isConnected) "configured" else "not_configured"
                )
            }
            return
        }

        // 다른 프린터 타입
        val isConnected = unifiedPrinterManager?.isConnected() ?: false
        // With no manager yet, the defaults give false, "None" and "not_configured".
        val currentType = unifiedPrinterManager?.getCurrentPrinterTypeString() ?: "None"
        val status = unifiedPrinterManager?.getStatus() ?: "not_configured"

        Log.d(TAG, "프린터 상태 업데이트 - 연결: $isConnected, 타입: $currentType, 상태: $status")

        _screenState.update {
            it.copy(
                printerConnected = isConnected,
                printerType = currentType,
                printerStatus = status,
                // WOOSIM의 경우 connectedPrinter 정보도 업데이트
                connectedPrinter = if (currentType.contains("WOOSIM") && isConnected) {
                    // A device set earlier through updateConnectedPrinter survives only while a
                    // WOOSIM type is connected; every other case clears it.
                    it.connectedPrinter // 기존 BluetoothDevice 정보 유지
                } else null
            )
        }
    }

    /**
     * 프린터 재연결
     */
    fun reconnectPrinter() {
        // Unlike initializePrinter, this runs initialization on the main dispatcher with no
        // timeout, and it does not set a new connection listener.
        viewModelScope.launch {
            try {
                Log.d(TAG, "프린터 재연결 시도...")

                unifiedPrinterManager = UnifiedPrinterManagerSingleton.getInstance(context)
                unifiedPrinterManager?.initializePrinter()

                updatePrinterStatus()
            } catch (e: Exception) {
                Log.e(TAG, "프린터 재연결 실패", e)
            }
        }
    }

    /**
     * USB Receiver 등록 (BIXOLON USB 프린터용)
     */
    private fun registerUSBReceiver() {
        try {
            val currentPrinterType = sharedPrefs.getString("printer_type", "WOOSIM") ?: "WOOSIM"
            if (currentPrinterType == "BIXOLON") {
                // UnifiedPrinterManager에 USB Receiver 등록 요청
                unifiedPrinterManager?.let { manager ->
                    Log.d(TAG, "USB Receiver 등록 요청")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "USB Receiver 등록 실패", e)
        }
    }

    /**
     * ViewModel 정리
     */
    override fun onCleared() {
        // Errors while disconnecting are logged and not rethrown, so clearing always completes.
        super.onCleared()
        try {
            val currentPrinterType = sharedPrefs.getString("printer_type", "WOOSIM") ?: "WOOSIM"

            // USB Receiver 해제 (BIXOLON USB 프린터)
            if (currentPrinterType == "BIXOLON") {
                Log.d(TAG, "USB Receiver 해제 (disconnect에 포함됨)")
            }

            // 명시적으로 연결 해제
            unifiedPrinterManager?.disconnect()
            Log.d(TAG, "UnifiedPrinterManager 연결 해제")
        } catch (e: Exception) {
            Log.e(TAG, "프린터 연결 해제 중 오류", e)
        }
    }


}
