/*
 * Runs the photo booth's camera screen. It shows a live CameraX preview and runs a three-second
 * countdown before capture. It also accepts gallery or system-camera images and hands each image
 * to the view model. Printing goes through the printer manager, either alongside an AI generation
 * step or as a direct print. Screen state comes from the view model's StateFlows, collected here,
 * while the camera provider, use cases and preview view are kept in remembered local state so they
 * survive recomposition. The print helpers take a snapshot of the view model state and the
 * AppSettings preferences, set the printing flag, then launch their work on the scope they are
 * given and clear the flag when that work ends. A bitmap can also be laid out on a one-page PDF
 * and streamed to a network printer over a raw socket.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dratetia.smileprintauto.AdminActivity
import com.dratetia.smileprintauto.ai.AIGenerationResult
import com.dratetia.smileprintauto.print.PrintHistoryManager
import com.dratetia.smileprintauto.ui.screens.components.AIPreviewDialog
import com.dratetia.smileprintauto.ui.screens.components.CameraControlButtons
import com.dratetia.smileprintauto.ui.screens.components.CameraPreviewWithCountdown
import com.dratetia.smileprintauto.ui.screens.components.CameraTopBar
import com.dratetia.smileprintauto.ui.screens.components.CapturedImageView
import com.dratetia.smileprintauto.ui.screens.components.PasswordDialog
import com.dratetia.smileprintauto.ui.screens.components.ProgressiveImageView
import com.dratetia.smileprintauto.ui.screens.manager.AIProcessingManager
import com.dratetia.smileprintauto.ui.screens.manager.PermissionManager
import com.dratetia.smileprintauto.ui.screens.manager.PrintManager
import com.dratetia.smileprintauto.ui.screens.state.CameraSettingsState
import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel

import java.io.ByteArrayOutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 카메라 화면 - ViewModel + StateFlow 기반 상태 관리
 */
@Composable
fun CameraScreenRefactored(
) {
    // The context is used for preferences, toasts, activity starts and the main executor. The
    // lifecycle owner is both watched for resume events and used as the lifecycle that CameraX
    // binds the preview and capture use cases to.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Coroutines started in this scope are tied to the composition. handlePrint and
    // handleDirectPrint receive this scope, so their work is cancelled when the screen leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()
    
    // ViewModel 초기화
    val viewModel: CameraViewModel = viewModel()
    
    // 상태 관찰
    val screenState by viewModel.screenState.collectAsState()
    // Reading these delegated values inside a callback returns what the collected state holds when
    // the callback runs, not the value from when the lambda was created.
    val settingsState by viewModel.settingsState.collectAsState()
    val aiSettings by viewModel.aiSettings.collectAsState()
    
    // Manager 초기화
    val permissionManager = remember { PermissionManager(context) }
    // remember creates each manager once for this composition, so the same permission, print and
    // AI queue helper instances are reused across recompositions.
    val printManager = remember { PrintManager(context) }
    val aiProcessingManager = remember { AIProcessingManager(context) }
    
    // 프린터 설정에 따른 초기화 로직
    val printerPrefs = remember {
        // This preferences file is separate from the "AppSettings" file that the print helpers
        // read. Here it only supplies the last printer address for the automatic reconnect.
        context.getSharedPreferences("printer_prefs", Context.MODE_PRIVATE)
    }
    
    
    // 카메라 관련 변수들 (UI와 밀접하게 연결)
    val cameraProviderFuture = remember { ProcessCameraProvider.getInstance(context) }
    // cameraProvider and imageCapture are Compose state, so the capture button's ready flag is
    // recomputed once either one is set. Both must be non-null before a countdown may start.
    var cameraProvider by remember { mutableStateOf<ProcessCameraProvider?>(null) }
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    // The single-thread executor is shut down only when the screen is disposed. Image capture
    // below delivers its callback on the main executor instead.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    // Holds the latest PreviewView created by the preview composable, so a camera switch can
    // attach a new Preview to the same surface.
    var previewView by remember { mutableStateOf<PreviewView?>(null) }
    
    // 화면 복귀 시 설정 변경사항 반영
    DisposableEffect(lifecycleOwner) {
        // On resume the settings are reloaded first. Then, for printer types containing "BIXOLON",
        // the status is checked, and a reconnect is requested if the state read at that moment
        // says the printer is not connected. Other printer types only get the settings reload.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // 설정 다시 로드하여 CameraTopBar 새로고침
                    viewModel.reloadSettings()
                    
                    // Bixolon USB 프린터 상태 확인 및 재연결
                    if (screenState.printerType.contains("BIXOLON")) {
                        Log.d("CameraScreen", "ON_RESUME: USB 프린터 상태 확인")
                        viewModel.checkPrinterStatus()
                        
                        // 연결이 끊어졌으면 재연결 시도
                        if (!screenState.printerConnected) {
                            Log.d("CameraScreen", "USB 프린터 미연결 - 재연결 시도")
                            viewModel.reconnectPrinter()
                        } else {
                            Log.d("CameraScreen", "USB 프린터 이미 연결됨")
                        }
                    }
                }
                Lifecycle.Event.ON_PAUSE -> {
                    Log.d("CameraScreen", "ON_PAUSE: 화면 일시정지")
                }
                else -> {}
            }
        }
        
        // The observer is removed when the lifecycle owner changes or the screen is disposed, so
        // resume handling never runs against an old owner.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    
    // 이미지 선택 런처
    val galleryPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { 
            // A null URI, returned when the picker is cancelled, skips this block. A decode
            // failure for the chosen content is turned into a short toast instead of escaping the
            // callback.
            try {
                // The URI is passed along with the bitmap so that the later print calls can
                // forward it as imageUri; images from the built-in camera and the system camera
                // have none.
                val bitmap = loadBitmapFromUri(context, it)
                
                // 갤러리에서 선택한 이미지를 ViewModel로 전달 (URI 포함)
                viewModel.onImageCaptured(bitmap, it)
            } catch (e: Exception) {
                Toast.makeText(context, "이미지 불러오기 실패", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 시스템 카메라 런처
    val systemCameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bitmap ->
        bitmap?.let {
            // TakePicturePreview returns only a small preview bitmap and no file URI, so this
            // image is handed over without one. A null result means the user left the camera app
            // without a picture.
            viewModel.onImageCaptured(it)
        } ?: run {
            Toast.makeText(context, "사진 촬영이 취소되었습니다", Toast.LENGTH_SHORT).show()
        }
    }
    
    // 권한 요청 런처
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        permissionManager.handlePermissionResults(
            permissions = permissions,
            onPermissionsGranted = {
                viewModel.updateCameraPermission(true)
            },
            onPermissionsDenied = {
                viewModel.updateCameraPermission(false)
                Toast.makeText(context, "카메라 권한이 필요합니다", Toast.LENGTH_SHORT).show()
            }
        )
    }
    
    // 초기화
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once. If any permission is missing it only starts the
        // request, and the permission result then sets the camera flag. The Woosim auto-reconnect
        // is tried only when every permission was already granted on this first run.
        if (!permissionManager.hasAllPermissions()) {
            permissionManager.requestPermissions(requestPermissionLauncher)
        } else {
            viewModel.updateCameraPermission(permissionManager.hasCameraPermission())
            
            // Woosim 프린터 자동 재연결
            if (!screenState.autoConnectAttempted && screenState.printerType.contains("WOOSIM")) {
                // The reconnect is tried only when no earlier attempt is recorded, the printer
                // type contains "WOOSIM" and an address was saved in printer_prefs. With no saved
                // address nothing is attempted.
                val lastPrinterAddress = printerPrefs.getString("last_printer_address", null)
                if (lastPrinterAddress != null) {
                    // The connect call runs in the composition scope rather than in this effect,
                    // so it is cancelled only when the screen leaves composition.
                    coroutineScope.launch {
                        autoConnectPrinter(context, lastPrinterAddress, viewModel)
                    }
                }
            }
        }
    }
    
    // 카운트다운 처리
    LaunchedEffect(screenState.isCountingDown) {
        // Keyed on isCountingDown, so clearing the flag cancels a running countdown. The value is
        // set to 3, and each of the three one-second steps writes the collected value minus one:
        // 3, then 2 after one second, 1 after two and 0 after three.
        if (screenState.isCountingDown) {
            viewModel.updateCountdown(3)
            repeat(3) {
                delay(1000)
                viewModel.updateCountdown(screenState.countdownValue - 1)
            }
        }
    }
    
    // 카메라 프로바이더 초기화
    LaunchedEffect(Unit) {
        // The listener runs on the main thread once the provider future completes. If get throws,
        // the error is dropped, cameraProvider stays null here, and the capture button keeps
        // reporting the camera as not ready.
        cameraProviderFuture.addListener({
            try {
                cameraProvider = cameraProviderFuture.get()
                viewModel.setCameraProvider(cameraProvider)
            } catch (_: Exception) {
                // 카메라 프로바이더 초기화 실패 무시
            }
        }, ContextCompat.getMainExecutor(context))
    }
    
    // 카메라 실행기 해제
    DisposableEffect(Unit) {
        onDispose {
            // Stops the executor's thread when the composable leaves composition.
            cameraExecutor.shutdown()
        }
    }
    
    // 시스템 뒤로가기 버튼 처리
    BackHandler(enabled = screenState.showCapturedImage) {
        // Back is intercepted only while a captured image is shown; otherwise default back
        // handling applies. A running print only adds a notice before onRetakePhoto returns the
        // screen to capture mode.
        if (screenState.isPrinting) {
            Toast.makeText(context, "인쇄가 취소되었습니다", Toast.LENGTH_SHORT).show()
        }
        viewModel.onRetakePhoto()
    }

    // The top bar takes the service name, logo, clock and printer state from the collected screen
    // state. The settings button opens the password dialog rather than the admin screen.
    Scaffold(
        topBar = {
            CameraTopBar(
                serviceName = screenState.serviceName,
                logoImage = screenState.logoImage,
                currentDateTime = screenState.currentDateTime,
                connectedPrinter = screenState.connectedPrinter,
                printerConnected = screenState.printerConnected,
                printerType = screenState.printerType,
                onSettingsClick = {
                    viewModel.showPasswordDialog()
                },
                onPrinterClick = {
                    if (screenState.printerConnected) {
                        // Tapping the printer icon checks the status when the printer is
                        // connected, and otherwise shows a notice and requests a reconnect.
                        viewModel.checkPrinterStatus()
                    } else {
                        Toast.makeText(context, "프린터 재연결을 시도합니다", Toast.LENGTH_SHORT).show()
                        viewModel.reconnectPrinter()
                    }
                }
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.TopStart
        ) {
            // Branch order sets precedence. The progressive view wins over the captured image,
            // which wins over the countdown preview, and the live preview shows only when none of
            // these applies. handlePrint shows the progressive view while it works and hides it
            // again to reveal the captured image.
            when {
                screenState.showProgressiveImage -> {
                    // AI 처리 결과 또는 원본 이미지를 프로그레시브로 표시
                    ProgressiveImageView(
                        showProgressiveImage = screenState.showProgressiveImage,
                        progressiveImageBitmap = screenState.progressiveImageBitmap,
                        aiSettings = aiSettings,
                        isAIGenerating = screenState.isAIGenerating,
                        isPrinting = screenState.isPrinting
                    )
                    // While the AI job waits in the queue, the queue message is drawn over the
                    // progressive view in white text.
                    screenState.queueMessage?.let { Text(text = it, color = Color.White, modifier = Modifier.padding(16.dp)) }
                }
                // Needs both the flag and a non-null bitmap; if the flag is set without an image,
                // the countdown and live preview branches are tried instead. On retake, a Bixolon
                // printer whose manager no longer reports a connection is marked disconnected
                // before the screen resets.
                screenState.showCapturedImage && screenState.capturedImage != null -> {
                    CapturedImageView(
                        context = context,
                        coroutineScope = coroutineScope,
                        capturedImage = screenState.capturedImage,
                        progressiveImageBitmap = screenState.progressiveImageBitmap, // AI 변환된 이미지
                        isAIGenerated = screenState.isAIGenerated, // AI 생성 여부 전달
                        connectedPrinter = screenState.connectedPrinter,
                        printerConnected = screenState.printerConnected, // 프린터 연결 상태 전달
                        isPrinting = screenState.isPrinting,
                        showGallerySaveButton = settingsState.showGallerySaveButton,
                        showPreviewButton = settingsState.showPreviewButton,
                        aiSettingsShowPreview = aiSettings.showPreview,
                        onPrint = {
                            handlePrint(viewModel, printManager, aiProcessingManager, coroutineScope, context)
                        },
                        onDirectPrint = { 
                            handleDirectPrint(viewModel, coroutineScope, context)
                        },
                        onRetake = {
                            // USB 연결 상태 확인
                            val unifiedPrinterManager = viewModel.unifiedPrinterManager
                            if (unifiedPrinterManager != null && !unifiedPrinterManager.isConnected() && 
                                screenState.printerType.contains("BIXOLON")) {
                                // USB 프린터가 분리되었음
                                viewModel.updatePrinterState(false)
                            }
                            viewModel.onRetakePhoto()
                        },
                        onPreview = {
                            screenState.progressiveImageBitmap?.let { viewModel.showAIPreviewDialog(it) }
                        },
                        onSaveToGallery = { success ->
                            Log.d("CameraScreen", "이미지 저장 결과: $success")
                        }
                    )
                }
                screenState.isCountingDown -> {
                    // The countdown preview receives the bound ImageCapture and returns it when
                    // the count ends. A null capture makes the completion callback do nothing.
                    CameraPreviewWithCountdown(
                        cameraProvider = cameraProvider,
                        imageCapture = imageCapture,
                        isFrontCamera = screenState.isFrontCamera,
                        countdownValue = screenState.countdownValue,
                        onCountdownComplete = { capture: ImageCapture? ->
                            // 카운트다운 완료 후 촬영 실행
                            capture?.takePicture(
                                ContextCompat.getMainExecutor(context),
                                object : ImageCapture.OnImageCapturedCallback() {
                                    // Runs on the main executor. The bitmap is copied out before
                                    // image.close(), because closing the proxy gives its frame
                                    // buffer back to the camera.
                                    override fun onCaptureSuccess(image: ImageProxy) {
                                        val bitmap = image.toBitmap()
                                        val rotation = image.imageInfo.rotationDegrees
                                        image.close()
                                        // 회전 보정, 전면 카메라는 좌우 반전
                                        val matrix = Matrix().apply {
                                            // The matrix first rotates by the frame's
                                            // rotationDegrees. For example, a 4000x3000 frame with
                                            // rotation 90 becomes an upright 3000x4000 bitmap.
                                            postRotate(rotation.toFloat())
                                            // For the front camera, the mirror is applied after
                                            // the rotation, so it flips left and right in the
                                            // upright image. The flag is read when the capture
                                            // arrives.
                                            if (screenState.isFrontCamera) {
                                                postScale(-1f, 1f)
                                            }
                                        }
                                        // createBitmap with filtering applies the matrix, and the
                                        // output size follows the rotated bounds.
                                        viewModel.onImageCaptured(
                                            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                                        )
                                    }

                                    // A failed capture only logs the exception and shows a toast;
                                    // no image reaches the view model.
                                    override fun onError(exception: ImageCaptureException) {
                                        Log.e("CameraScreen", "사진 촬영 실패", exception)
                                        Toast.makeText(context, "사진 촬영 실패", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            )
                        }
                    )
                }
                else -> {
                    // The live preview with its buttons; the callbacks below bind the camera,
                    // switch lenses and start the different capture paths.
                    CameraPreviewScreen(
                        hasCameraPermission = screenState.hasCameraPermission,
                        cameraProvider = cameraProvider,
                        imageCapture = imageCapture,
                        previewView = previewView,
                        isFrontCamera = screenState.isFrontCamera,
                        settingsState = settingsState,
                        onPreviewViewReady = { view ->
                            previewView = view
                            cameraProviderFuture.addListener({
                                // Runs each time a new PreviewView is created. It takes the
                                // provider, picks the lens from isFrontCamera, and builds a fresh
                                // Preview on this view's surface plus a fresh ImageCapture. It
                                // unbinds everything before binding, so only this pair stays
                                // attached to the lifecycle. imageCapture is stored only after a
                                // successful bind, so a failure leaves it unchanged.
                                try {
                                    val provider = cameraProviderFuture.get()
                                    cameraProvider = provider
                                    viewModel.setCameraProvider(provider)
                                    val cameraSelector = if (screenState.isFrontCamera) {
                                        CameraSelector.DEFAULT_FRONT_CAMERA
                                    } else {
                                        CameraSelector.DEFAULT_BACK_CAMERA
                                    }
                                    val preview = Preview.Builder().build().also {
                                        it.setSurfaceProvider(view.surfaceProvider)
                                    }
                                    val capture = ImageCapture.Builder().build()
                                    provider.unbindAll()
                                    provider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, capture)
                                    imageCapture = capture
                                } catch (e: Exception) {
                                    Log.e("CameraScreen", "카메라 초기화 실패", e)
                                }
                            }, ContextCompat.getMainExecutor(context))
                        },
                        onCameraSwitch = {
                            viewModel.toggleCamera()
                            val provider = cameraProvider
                            val view = previewView
                            if (provider != null && view != null) {
                                // 전환된 방향으로 카메라 다시 바인딩
                                val cameraSelector = if (!screenState.isFrontCamera) {
                                    // The selector uses the negated flag. The collected
                                    // isFrontCamera is not refreshed until the flow is collected
                                    // again, so here it still holds the value from before
                                    // toggleCamera. A reading of false (rear) therefore binds the
                                    // front camera.
                                    CameraSelector.DEFAULT_FRONT_CAMERA
                                } else {
                                    CameraSelector.DEFAULT_BACK_CAMERA
                                }
                                // A new Preview and ImageCapture are built for each switch,
                                // because unbindAll releases the old ones. When the provider or
                                // view is still null, no rebind happens and only the flag is
                                // toggled.
                                val preview = Preview.Builder().build().also {
                                    it.setSurfaceProvider(view.surfaceProvider)
                                }
                                val capture = ImageCapture.Builder().build()
                                try {
                                    // unbindAll comes first, so the previous lens's use cases are
                                    // released before the new pair is bound to the same lifecycle
                                    // owner.
                                    provider.unbindAll()
                                    provider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, capture)
                                    imageCapture = capture
                                } catch (e: Exception) {
                                    Log.e("CameraScreen", "카메라 전환 실패", e)
                                }
                            }
                        },
                        onCaptureClick = {
                            // 카메라 촬영 시작 - 카운트다운 활성화
                            if (imageCapture != null && cameraProvider != null) {
                                // The countdown, and with it the capture, only starts when a
                                // capture use case and a provider both exist.
                                viewModel.setCountingDown(true)
                            } else {
                                Toast.makeText(context, "카메라가 준비되지 않았습니다", Toast.LENGTH_SHORT).show()
                            }
                        },
                        onGalleryClick = {
                            galleryPickerLauncher.launch("image/*")
                        },
                        onSystemCameraClick = { 
                            systemCameraLauncher.launch(null)
                        },
                        onSystemCameraVideoClick = {
                            // The video selection (posture analysis) opens below the camera app: the
                            // recorded video is picked there when the camera returns
                            OpenVideoSelectionAction(context)()
                            // Launch system camera in video mode
                            Toast.makeText(context, "시스템 카메라 비디오 모드를 실행합니다", Toast.LENGTH_SHORT).show()
                            try {
                                // Try system camera intent
                                val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
                                    // The quality extra is added only on Android N and above;
                                    // older versions send the intent without it.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1) // High quality
                                    }
                                }
                                
                                val packageManager = context.packageManager
                                // When no app handles ACTION_VIDEO_CAPTURE, a notice is shown
                                // instead of starting the activity. Any other launch failure is
                                // caught below.
                                if (intent.resolveActivity(packageManager) != null) {
                                    context.startActivity(intent)
                                    Log.d("CameraScreen", "System camera video mode launched")
                                } else {
                                    // Fallback: Show info message
                                    Toast.makeText(context, "시스템 카메라 비디오 기능을 찾을 수 없습니다", Toast.LENGTH_SHORT).show()
                                    Log.w("CameraScreen", "System camera video intent not available")
                                }
                                
                            } catch (e: Exception) {
                                Log.e("CameraScreen", "Failed to launch system camera video", e)
                                Toast.makeText(context, "시스템 카메라 비디오 실행 실패", Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                }
            }
        }
    }
    
    // AI 미리보기 다이얼로그
    if (screenState.showAIPreviewDialog) {
        // The AI preview dialog is shown while its flag is set. Its use-image action prints the AI
        // bitmap directly, without going back through handlePrint.
        AIPreviewDialog(
            context = context,
            coroutineScope = coroutineScope,
            aiPreviewBitmap = screenState.aiPreviewBitmap,
            onDismiss = { viewModel.hideAIPreviewDialog() },
            onRetake = { 
                viewModel.hideAIPreviewDialog()
                viewModel.onRetakePhoto()
            },
            onUseImage = {
                // AI 변환된 이미지로 작업 (프린터 상태 체크)
                screenState.aiPreviewBitmap?.let { bitmap ->
                    val unifiedPrinterManager = viewModel.unifiedPrinterManager
                    // This local name hides the remembered printerPrefs. It points at the
                    // AppSettings file with the print options, the same file handlePrint reads.
                    val printerPrefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                    
                    // The AI image is printed only if a manager exists and reports a connection.
                    // Otherwise a notice is shown and a reconnect is requested, and the dialog is
                    // closed either way.
                    if (unifiedPrinterManager != null && unifiedPrinterManager.isConnected()) {
                        // 프린터가 연결된 경우에만 바로 인쇄
                        val overlayPrint = printerPrefs.getBoolean("overlay_print", false)
                        val printDateTime = printerPrefs.getBoolean("print_datetime", true)
                        val serviceName = printerPrefs.getString("service_name", "즐거운 사진 서비스") ?: "즐거운 사진 서비스"
                        val logoImage = screenState.logoImage
                        
                        // Prints one copy with the title flag fixed to false and the overlay and
                        // date options read at click time. Defaults are no overlay and date on.
                        // print is called straight from the click handler, so it runs on the
                        // thread that delivers the click.
                        val result = unifiedPrinterManager.print(
                            bitmap, 1, overlayPrint, false, serviceName, logoImage, 
                            printDateTime
                        )
                        
                        if (result.success) {
                            Toast.makeText(context, "AI 캐리커처 인쇄 완료", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(context, "인쇄 실패: ${result.message}", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // 프린터가 연결되지 않은 경우 메시지 표시
                        Toast.makeText(context, "프린터가 연결되지 않았습니다", Toast.LENGTH_SHORT).show()
                        viewModel.reconnectPrinter()
                    }
                }
                viewModel.hideAIPreviewDialog()
            }
        )
    }
    
    // 비밀번호 다이얼로그
    if (screenState.showPasswordDialog) {
        // Confirm opens AdminActivity only when validatePassword returns true. This callback does
        // not hide the dialog itself.
        PasswordDialog(
            context = context,
            passwordInput = screenState.passwordInput,
            passwordError = screenState.passwordError,
            onPasswordChange = { viewModel.updatePasswordInput(it) },
            onDismiss = { viewModel.hidePasswordDialog() },
            onConfirm = {
                if (viewModel.validatePassword()) {
                    context.startActivity(Intent(context, AdminActivity::class.java))
                }
            }
        )
    }
}

/**
 * Lays out the live preview above the control buttons. The preview box takes all the height the
 * buttons leave through weight(1f), and shows a black notice instead of the camera when permission
 * is missing.
 */
@Composable
private fun CameraPreviewScreen(
    hasCameraPermission: Boolean,
    cameraProvider: ProcessCameraProvider?,
    imageCapture: ImageCapture?,
    previewView: PreviewView?,
    isFrontCamera: Boolean,
    settingsState: CameraSettingsState,
    onPreviewViewReady: (PreviewView) -> Unit,
    onCameraSwitch: () -> Unit,
    onCaptureClick: () -> Unit,
    onGalleryClick: () -> Unit,
    onSystemCameraClick: () -> Unit,
    onSystemCameraVideoClick: () -> Unit
) {
    // The buttons get isCountingDown as false, because this layout is composed only outside the
    // countdown branch. Both lens buttons call the same switch, which flips whichever lens is
    // active.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Camera Preview (상단 부분) - 최대한 크게 표시
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            if (hasCameraPermission) {
                // The factory runs once per PreviewView. That happens each time this branch enters
                // composition, for example after returning from the captured image, so
                // onPreviewViewReady rebinds the camera then. FILL_CENTER crops the feed to fill
                // the box.
                AndroidView(
                    factory = { context ->
                        PreviewView(context).apply {
                            scaleType = PreviewView.ScaleType.FILL_CENTER
                            onPreviewViewReady(this)
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                // 권한이 없을 때 표시
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "카메라 권한이 필요합니다",
                        color = Color.White
                    )
                }
            }
        }
        
        // Camera Control Buttons (하단 부분)
        CameraControlButtons(
            showFrontCameraButton = settingsState.showFrontCameraButton,
            showRearCameraButton = settingsState.showRearCameraButton,
            showGalleryButton = settingsState.showGalleryButton,
            showSystemCameraButton = settingsState.showSystemCameraButton,
            showSystemCameraVideoButton = settingsState.showSystemCameraVideoButton,
            isFrontCamera = isFrontCamera,
            isCountingDown = false,
            isCameraReady = imageCapture != null && cameraProvider != null,
            onFrontCameraClick = onCameraSwitch,
            onRearCameraClick = onCameraSwitch,
            onCaptureClick = onCaptureClick,
            onGalleryClick = onGalleryClick,
            onSystemCameraClick = onSystemCameraClick,
            onSystemCameraVideoClick = onSystemCameraVideoClick
        )
    }
}


/**
 * Prints the captured image, optionally with an AI version. It checks the printer, starts AI
 * generation in parallel, and prints the original unless skipOriginalPrint is set. Then it either
 * prints the AI result in the background, or waits for it and opens the preview dialog. The
 * printing state is cleared on every branch, including errors.
 */
internal fun handlePrint(
    viewModel: CameraViewModel,
    printManager: PrintManager,
    aiProcessingManager: AIProcessingManager,
    coroutineScope: CoroutineScope,
    context: Context
) {
    val tag = "CameraScreen"
    // State and AI settings are read once from the StateFlows when the call is made; later changes
    // do not affect this run.
    val screenState = viewModel.screenState.value
    val aiSettings = viewModel.aiSettings.value
    // With no captured image the function returns before the printing flag is set, so nothing has
    // to be undone.
    val capturedImage = screenState.capturedImage ?: return
    val sharedPrefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)

    // A second tap while printing does nothing, because isPrinting is already set and only the
    // first call launches the work.
    if (!screenState.isPrinting) {
        viewModel.startPrinting()
        
        // 촬영된 이미지를 ProgressiveImageView에 표시
        viewModel.setProgressiveImage(capturedImage, false)
        
        // 비동기로 AI 생성과 인쇄를 병렬 처리
        coroutineScope.launch {
            try {
                // AI 설정 읽기
                val skipOriginalPrint = aiSettings.skipOriginalPrint
                // Missing keys fall back to: no title, no overlay, date printed, and the default
                // service name.
                val titlePrintEnabled = sharedPrefs.getBoolean("title_print_enabled", false)
                val overlayPrint = sharedPrefs.getBoolean("overlay_print", false)
                val printDateTime = sharedPrefs.getBoolean("print_datetime", true)
                
                val serviceName = sharedPrefs.getString("service_name", "즐거운 사진 서비스") ?: "즐거운 사진 서비스"
                val logoImage = screenState.logoImage  // 이미 ViewModel에서 로딩된 로고 이미지 사용
                
                
                val unifiedPrinterManager = viewModel.unifiedPrinterManager
                
                // 프린터 상태 확인 (AI 생성 전에 체크)
                val initialPrinterConnected = unifiedPrinterManager?.isConnected() ?: false
                
                // The connection is checked once, before AI generation. A null manager or a
                // disconnected printer stops the flow here: nothing is printed and no AI job is
                // started.
                if (!initialPrinterConnected) {
                    Toast.makeText(context, "프린터가 연결되지 않았습니다", Toast.LENGTH_SHORT).show()
                    viewModel.stopPrinting()
                    return@launch
                }
                
                // 초기 연결 상태 로깅
                Log.d(tag, "AI 생성 전 프린터 연결 상태: $initialPrinterConnected")
                
                // 초기 프린터 타입 로깅
                val initialPrinterType = unifiedPrinterManager?.getCurrentPrinterTypeString()
                Log.d(tag, "현재 프린터 타입: $initialPrinterType")
                
                // AI 생성 시작 (병렬 처리 + 프린터 상태 캡처)
                val aiGenerationDeferred = if (!screenState.isAIGenerated && aiSettings.enabled) {
                    // AI runs only when the image was not already AI generated and AI is enabled.
                    // async starts it at once on the IO dispatcher, so it runs while the original
                    // is printed below. The saved printer values are only logged.
                    val savedPrinterConnected = initialPrinterConnected
                    val savedPrinterManager = unifiedPrinterManager
                    async(Dispatchers.IO) {
                        // suspendCancellableCoroutine turns the queue callbacks into one result:
                        // onSuccess resumes with the result and onFailure resumes with null. The
                        // waiting and ready callbacks only update the progressive image and the
                        // queue message.
                        Log.d(tag, "=== AI 생성 시작 ===")
                        Log.d(tag, "AI 생성 전 프린터 상태: $savedPrinterConnected")
                        Log.d(tag, "AI 생성 전 프린터 매니저 상태: ${savedPrinterManager?.isConnected()}")
                        Log.d(tag, "프린터 타입: ${savedPrinterManager?.getCurrentPrinterTypeString()}")
                        
                        // generateAIWithQueue를 사용하여 대기열 처리
                        suspendCancellableCoroutine<AIGenerationResult?> { continuation ->
                            aiProcessingManager.generateAIWithQueue(
                                bitmap = capturedImage,
                                aiSettings = aiSettings,
                                onQueueWaiting = { position ->
                                    viewModel.setProgressiveImage(capturedImage, false)
                                    val queueMessage = when (position) {
                                        // Position 0 shows the last-waiting text, and any other
                                        // position shows its number, so position 2 reads as second
                                        // in line.
                                        0 -> "AI 생성 마지막 대기 중..."
                                        else -> "AI 생성 대기 중... ${position}번째"
                                    }
                                    viewModel.setQueueMessage(queueMessage)
                                },
                                onQueueReady = {
                                    viewModel.clearQueueMessage()
                                },
                                onSuccess = { result ->
                                    Log.d(tag, "=== AI 생성 성공 ===")
                                    Log.d(tag, "AI 생성 후 프린터 상태: $savedPrinterConnected")
                                    Log.d(tag, "AI 생성 후 프린터 매니저 상태: ${savedPrinterManager?.isConnected()}")
                                    Log.d(tag, "프린터 타입: ${savedPrinterManager?.getCurrentPrinterTypeString()}")
                                    continuation.resume(result)
                                },
                                onFailure = { error ->
                                    Log.e(tag, "AI 생성 실패", error)
                                    continuation.resume(null)
                                }
                            )
                        }
                    }
                } else null
                
                // 원본 이미지 인쇄 (스킵 옵션이 false일 때만)
                if (!skipOriginalPrint) {
                    Log.d(tag, "===== 1단계: 원본 이미지 인쇄 =====")
                    // The size is only logged before the original print.
                    val originalWidth = capturedImage.width
                    val originalHeight = capturedImage.height
                    
                    Log.d(tag, "원본 이미지 크기: ${originalWidth}x${originalHeight}")
                    
                    val capturedUri = screenState.capturedImageUri
                    // The non-null assertion holds because a null manager makes
                    // initialPrinterConnected false, and the flow has already returned above in
                    // that case. Only a success shows a toast; a failed original print is logged
                    // and the flow goes on to the AI step.
                    val originalPrintResult = unifiedPrinterManager!!.print(
                        capturedImage, 1, overlayPrint, titlePrintEnabled, serviceName, logoImage, printDateTime,
                        imageUri = capturedUri
                    )
                    
                    Log.d(tag, "원본 이미지 인쇄 결과: ${originalPrintResult.success}")
                    if (originalPrintResult.success) {
                        Toast.makeText(context, "원본 사진 인쇄 완료", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Log.d(tag, "원본 이미지 인쇄 건너뛰기 (skipOriginalPrint=true)")
                }
                
                // AI 처리 방식 결정 (미리보기 표시 vs 백그라운드 처리)
                if (aiGenerationDeferred != null) {
                    // AI 설정에서 미리보기 표시 여부 확인
                    val currentSettings = aiSettings
                    val currentShowPreview = currentSettings.showPreview
                    Log.d(tag, "=== AI 처리 방식 결정 ===")
                    Log.d(tag, "aiSettings.showPreview: $currentShowPreview")
                    
                    // With preview off, printing the AI image is handed to a separate IO coroutine
                    // in the same scope. This coroutine then waits one second and releases the
                    // printing state, so the user can retake while the AI job is still queued or
                    // printing.
                    if (!currentShowPreview) {
                        Log.d(tag, "미리보기 OFF - 백그라운드에서 AI 처리, 즉시 촬영 화면으로 이동")
                        coroutineScope.launch(Dispatchers.IO) {
                            try {
                                val aiResult = aiGenerationDeferred.await()
                                
                                // Any result other than Success, including null from a failed
                                // generation, skips the AI print and is only logged.
                                if (aiResult is AIGenerationResult.Success) {
                                    val aiPrintResult = unifiedPrinterManager?.print(
                                        aiResult.generatedBitmap, 1, overlayPrint, false, serviceName, logoImage, printDateTime
                                    )
                                    if (aiPrintResult?.success == true) {
                                        Log.d(tag, "AI 인쇄 완료")
                                        // The toast is posted from the main dispatcher because
                                        // this coroutine runs on IO.
                                        withContext(Dispatchers.Main) {
                                            Toast.makeText(context, "AI 캐리커처 인쇄 완료", Toast.LENGTH_SHORT).show()
                                        }
                                    } else {
                                        Log.e(tag, "AI 인쇄 실패: ${aiPrintResult?.message}")
                                    }
                                } else {
                                    Log.e(tag, "AI 생성 실패로 인쇄 스킵")
                                }
                            } catch (e: Exception) {
                                Log.e(tag, "AI 백그라운드 처리 중 오류", e)
                            }
                        }
                        
                        // 추가 대기 시간 (UI 업데이트용)
                        delay(1000)
                        viewModel.stopPrinting()
                        viewModel.hideProgressiveImage()
                        Log.d(tag, "인쇄 완료 - 편집 화면 유지")
                    } else {
                        // 미리보기 모드: AI 생성 결과를 기다려 다이얼로그 표시
                        val aiResult = aiGenerationDeferred.await()
                        
                        // With preview on, this coroutine waits for the AI result. A success
                        // replaces the progressive image, marks the image as AI generated and
                        // opens the preview dialog, whose use-image button does the printing.
                        // Every other result ends the printing state, with a toast for the limit,
                        // error and disabled cases.
                        when (aiResult) {
                            is AIGenerationResult.Success -> {
                                viewModel.setProgressiveImage(aiResult.generatedBitmap, false)
                                viewModel.setAIGenerated(true)
                                Log.d(tag, "AI 캐리커처 생성 완료")
                                Log.d(tag, "=== 미리보기 다이얼로그 표시 ===")
                                viewModel.showAIPreviewDialog(aiResult.generatedBitmap)
                                viewModel.hideProgressiveImage()
                                viewModel.stopPrinting()
                                return@launch
                            }
                            is AIGenerationResult.DailyLimitExceeded -> {
                                // Both numbers are shown in the toast as usage/limit; for example,
                                // 10 uses against a limit of 10 reads 10/10.
                                Log.d(tag, "일일 사용 제한 초과 - Current: ${aiResult.currentUsage}, Limit: ${aiResult.dailyLimit}")
                                Toast.makeText(context, "일일 사용 제한 초과 (${aiResult.currentUsage}/${aiResult.dailyLimit})", Toast.LENGTH_LONG).show()
                                viewModel.stopPrinting()
                                viewModel.hideProgressiveImage()
                            }
                            is AIGenerationResult.Error -> {
                                Log.e(tag, "AI 캐리커처 생성 실패: ${aiResult.message}")
                                Toast.makeText(context, "AI 생성 실패: ${aiResult.message}", Toast.LENGTH_LONG).show()
                                viewModel.stopPrinting()
                                viewModel.hideProgressiveImage()
                            }
                            AIGenerationResult.Disabled -> {
                                Log.e(tag, "AI 기능 비활성화")
                                Toast.makeText(context, "AI 기능이 비활성화되어 있습니다", Toast.LENGTH_SHORT).show()
                                viewModel.stopPrinting()
                                viewModel.hideProgressiveImage()
                            }
                            null -> {
                                Log.d(tag, "AI 생성 결과가 null")
                                viewModel.stopPrinting()
                                viewModel.hideProgressiveImage()
                            }
                        }
                    }
                } else {
                    // AI 변환이 비활성화된 경우나 이미 AI 생성된 경우에 대한 처리
                    Log.d(tag, "=== aiDeferred가 null인 경우 처리 ===")
                    Log.d(tag, "isAIGenerated: ${screenState.isAIGenerated}, AI enabled: ${aiSettings.enabled}")
                    // This branch is reached when AI is disabled or the image was already AI
                    // generated, so only the original step above may have printed. With
                    // skipOriginalPrint on and AI off nothing is printed at all. A fixed
                    // two-second wait then passes before the state is cleared.
                    if (!aiSettings.enabled) {
                        Log.d(tag, "AI 기능 비활성화 - 원본 이미지만 인쇄")
                        if (skipOriginalPrint) {
                            Log.e(tag, "경고: 원본 인쇄 건너뛰기 + AI 비활성화 = 아무것도 인쇄하지 않음")
                            Toast.makeText(context, "인쇄할 이미지가 없습니다", Toast.LENGTH_SHORT).show()
                        }
                    } else if (screenState.isAIGenerated) {
                        Log.d(tag, "AI 이미지 이미 생성됨 - 재인쇄 상황")
                    }
                    // 인쇄 완료를 위한 대기 시간
                    delay(2000)
                    
                    // 인쇄 완료 후 상태 업데이트
                    viewModel.stopPrinting()
                    viewModel.hideProgressiveImage()
                }
                
            } catch (e: Exception) {
                // Any exception, including one rethrown by await from the AI job, ends the flow
                // with a toast and clears the printing and progressive states.
                Log.e(tag, "인쇄 처리 중 오류", e)
                Toast.makeText(context, "인쇄 중 오류가 발생했습니다", Toast.LENGTH_SHORT).show()
                viewModel.stopPrinting()
                viewModel.hideProgressiveImage()
            }
        }
    }
}

/**
 * Prints the captured image once with no AI step. A history entry is recorded first, then the
 * image goes either to the system printer as a PDF over a raw socket, or to the unified printer
 * manager. The printing state is always released in finally.
 */
internal fun handleDirectPrint(
    viewModel: CameraViewModel,
    coroutineScope: CoroutineScope,
    context: Context
) {
    val screenState = viewModel.screenState.value
    // With no captured image nothing happens, and the printing flag is never set.
    val capturedImage = screenState.capturedImage ?: return
    val unifiedPrinterManager = viewModel.unifiedPrinterManager
    val sharedPrefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
    
    if (!screenState.isPrinting) {
        viewModel.startPrinting()
        
        coroutineScope.launch {
            try {
                // 프린터 타입 확인
                val printerType = sharedPrefs.getString("printer_type", "WOOSIM") ?: "WOOSIM"
                // The printer type comes from AppSettings, with WOOSIM as the default. A history
                // entry is saved before printing, with the image URI string or an empty string for
                // images without a URI, so its id can be marked completed or failed afterwards.
                val printHistory = PrintHistoryManager.getInstance(context)
                val printId = printHistory.saveDirectPrint(screenState.capturedImageUri?.toString() ?: "", "camera", printerType)
                
                // Only the exact value "SYSTEM_PRINTER" takes the network path; every other type
                // uses the unified manager.
                when (printerType) {
                    "SYSTEM_PRINTER" -> {
                        // 시스템 프린터 직접 인쇄
                        val systemPrinterIp = sharedPrefs.getString("system_printer_ip", null)
                        val systemPrinterName = sharedPrefs.getString("system_printer_name", null)
                        
                        // A null or empty IP stops here; no history status is updated in this
                        // branch.
                        if (systemPrinterIp.isNullOrEmpty()) {
                            withContext(Dispatchers.Main) {
                                Toast.makeText(context, "시스템 프린터 IP가 설정되지 않았습니다", Toast.LENGTH_SHORT).show()
                            }
                            viewModel.stopPrinting()
                        } else {
                            Log.d("CameraScreen", "시스템 프린터로 자동 인쇄 시작 - IP: $systemPrinterIp")
                            // 비동기로 인쇄 실행 (UI 블로킹 방지)
                            withContext(Dispatchers.IO) {
                                // The PDF is built and sent on the IO dispatcher. The history
                                // status follows the send result, and the toast is shown back on
                                // the main dispatcher.
                                val pdfData = createPdfFromBitmap(capturedImage)
                                val success = sendRawPrintJob(systemPrinterIp, pdfData)
                                printHistory.updatePrintStatus(printId, if (success) "completed" else "failed")
                                withContext(Dispatchers.Main) {
                                    if (success) {
                                        Toast.makeText(context, "시스템 프린터 인쇄 완료", Toast.LENGTH_SHORT).show()
                                    } else {
                                        Toast.makeText(context, "시스템 프린터 인쇄 실패", Toast.LENGTH_SHORT).show()
                                    }
                                    viewModel.stopPrinting()
                                }
                            }
                        }
                    }
                    else -> {
                        // 기존 프린터 인쇄 로직
                        if (unifiedPrinterManager == null) {
                            Toast.makeText(context, "프린터가 초기화되지 않았습니다", Toast.LENGTH_SHORT).show()
                            viewModel.stopPrinting()
                        } else {
                            // Connection is checked just before printing. A disconnected printer
                            // gets a notice and no print call.
                            val isPrinterConnected = unifiedPrinterManager.isConnected()
                            
                            if (isPrinterConnected) {
                                val titlePrintEnabled = sharedPrefs.getBoolean("title_print_enabled", false)
                                val overlayPrint = sharedPrefs.getBoolean("overlay_print", false)
                                val printDateTime = sharedPrefs.getBoolean("print_datetime", true)
                                val serviceName = sharedPrefs.getString("service_name", "즐거운 사진 서비스") ?: "즐거운 사진 서비스"
                                val logoImage = screenState.logoImage  // 이미 ViewModel에서 로딩된 로고 이미지 사용
                                
                                
                                Log.d("CameraScreen", "인쇄 시작 - overlay=$overlayPrint, title=$titlePrintEnabled")
                                
                                val capturedUri = screenState.capturedImageUri
                                // Prints one copy with the title setting from AppSettings, passing
                                // the image URI when the image came from the gallery.
                                val result = unifiedPrinterManager.print(
                                    capturedImage, 1, overlayPrint, titlePrintEnabled, serviceName, logoImage, printDateTime,
                                    imageUri = capturedUri
                                )
                                // The history entry gets the final status together with the
                                // manager's message, on both success and failure.
                                printHistory.updatePrintStatus(printId, if (result.success) "completed" else "failed", errorMessage = result.message)
                                
                                if (result.success) {
                                    Toast.makeText(context, "인쇄가 완료되었습니다", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(context, "인쇄 실패: ${result.message}", Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                Toast.makeText(context, "프린터가 연결되지 않았습니다", Toast.LENGTH_SHORT).show()
                                viewModel.stopPrinting()
                            }
                        }
                    }
                }
                
            } catch (e: Exception) {
                Log.e("CameraScreen", "인쇄 중 오류 발생", e)
                Toast.makeText(context, "인쇄 중 오류가 발생했습니다", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on every path, including branches that already called stopPrinting and the
                // exception path, so the printing flag cannot stay set.
                viewModel.stopPrinting()
            }
        }
    }
}

/**
 * Decodes a content URI into a bitmap. Decode exceptions are not caught here; the gallery callback
 * turns them into a toast.
 */
private fun loadBitmapFromUri(context: Context, uri: Uri): Bitmap {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        var bm = ImageDecoder.decodeBitmap(source)
        // Hardware bitmaps keep their pixels in graphics memory and cannot be read pixel by pixel,
        // so they are copied into a software ARGB_8888 bitmap. If the copy returns null, the
        // hardware bitmap is returned as is.
        if (bm.config == Bitmap.Config.HARDWARE) {
            bm = bm.copy(Bitmap.Config.ARGB_8888, false) ?: bm
        }
        bm
    } else {
        // Before Android P, decoding uses the deprecated MediaStore helper, with no hardware
        // config handling.
        @Suppress("DEPRECATION")
        MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
    }
}

/**
 * Bitmap을 PDF로 변환합니다.
 */
internal fun createPdfFromBitmap(bitmap: Bitmap): ByteArray {
    // Builds a single-page PDF in memory. The page is started, drawn on, finished, written to a
    // byte stream and closed, in that order, because the document only accepts writeTo after
    // finishPage.
    val pdfDocument = PdfDocument()
    
    // A4 크기로 설정 (210mm x 297mm) - 픽셀 단위로 변환 (72 DPI 기준)
    val pageWidth = 595  // A4 width in points
    val pageHeight = 842  // A4 height in points
    
    // One page of 595 by 842 points, numbered 1. It is filled white first, so the margins left by
    // the fit stay white.
    val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
    val page = pdfDocument.startPage(pageInfo)
    
    val canvas = page.canvas
    val paint = Paint().apply {
        color = android.graphics.Color.WHITE
    }
    canvas.drawRect(0f, 0f, pageWidth.toFloat(), pageHeight.toFloat(), paint)
    
    // 비트맵을 페이지에 맞춰 그리기
    val bitmapAspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
    // The page ratio is about 0.707. An image with exactly this ratio takes the height-fit branch.
    val pageAspectRatio = pageWidth.toFloat() / pageHeight.toFloat()
    
    val scaledWidth: Int
    val scaledHeight: Int
    val left: Float
    val top: Float
    
    // 이미지 크기 조정 (페이지에 맞춤)
    if (bitmapAspectRatio > pageAspectRatio) {
        // 이미지가 더 넓음 - 가로에 맞춤
        scaledWidth = pageWidth
        // Wider example: a 1200x800 bitmap has ratio 1.5, so it is scaled to 595 wide and 396 high
        // (595 / 1.5 truncated), with top = (842 - 396) / 2 = 223.
        scaledHeight = (pageWidth / bitmapAspectRatio).toInt()
        left = 0f
        top = (pageHeight - scaledHeight) / 2f
    } else {
        // 이미지가 더 높음 - 세로에 맞춤
        scaledHeight = pageHeight
        // Taller example: a 600x900 bitmap has ratio about 0.667, so it is scaled to 842 high and
        // 561 wide (842 × 0.667 truncated), with left = (595 - 561) / 2 = 17.
        scaledWidth = (pageHeight * bitmapAspectRatio).toInt()
        left = (pageWidth - scaledWidth) / 2f
        top = 0f
    }
    
    // 스케일된 비트맵 생성
    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
    canvas.drawBitmap(scaledBitmap, left, top, null)
    
    // 메모리 해제
    if (scaledBitmap != bitmap) {
        // createScaledBitmap can return the source itself when the size already matches, so only a
        // separate copy is recycled and the caller's bitmap stays usable.
        scaledBitmap.recycle()
    }
    
    pdfDocument.finishPage(page)
    
    // PDF를 바이트 배열로 변환
    val outputStream = ByteArrayOutputStream()
    // The whole document is collected in memory, so the returned array holds the complete PDF.
    pdfDocument.writeTo(outputStream)
    pdfDocument.close()
    
    return outputStream.toByteArray()
}

/**
 * RAW 프로토콜을 사용하여 프린터에 직접 PDF를 전송합니다.
 * Port 9100으로 PJL 명령어와 함께 PDF 데이터를 전송합니다.
 * 
 * @param printerIp 프린터 IP 주소
 * @param pdfData PDF 바이트 배열
 * @return 성공 여부
 */
internal suspend fun sendRawPrintJob(printerIp: String, pdfData: ByteArray): Boolean = withContext(Dispatchers.IO) {
    // The withContext block runs the socket work on the IO dispatcher even if the caller is on the
    // main thread.
    val PRINTER_PORT = 9100
    // The same 30000 ms is used as the connect timeout and as the socket read timeout.
    val TIMEOUT = 30000
    
    try {
        Log.d("CameraScreen", "🔌 Port $PRINTER_PORT 연결 시도: $printerIp:$PRINTER_PORT")
        
        val socket = Socket()
        // The connect waits at most the timeout. An unreachable host raises SocketTimeoutException
        // and a refused port raises ConnectException, and both are mapped to false below.
        socket.connect(InetSocketAddress(printerIp, PRINTER_PORT), TIMEOUT)
        socket.soTimeout = TIMEOUT
        
        Log.d("CameraScreen", "✅ 연결 성공!")
        
        // use closes the output stream after the footer is flushed, even if a write throws.
        socket.getOutputStream().use { outputStream ->
            // PJL 헤더 전송
            val pjlHeader = buildString {
                // The same escape sequence opens the header and ends the footer, framing the PJL
                // commands around the PDF bytes. US_ASCII encoding keeps each character to one
                // byte.
                append("\u001b%-12345X")
                append("@PJL JOB\r\n")
                append("@PJL SET COLORMODE=COLOR\r\n")  // 컬러 모드 설정
                append("@PJL SET COPIES=1\r\n")  // 매수 설정
                append("@PJL SET RESOLUTION=600\r\n")  // 해상도 설정
                append("@PJL ENTER LANGUAGE=PDF\r\n")  // PDF 언어 설정
            }
            
            Log.d("CameraScreen", "📤 PJL 헤더 전송...")
            outputStream.write(pjlHeader.toByteArray(Charsets.US_ASCII))
            outputStream.flush()
            
            // PDF 데이터 전송
            Log.d("CameraScreen", "📤 PDF 전송 중... (${pdfData.size} bytes)")
            // The PDF bytes are written unchanged between the header and the footer, and each part
            // is flushed before the next one is sent.
            outputStream.write(pdfData)
            outputStream.flush()
            
            // PJL 종료 명령어
            val pjlFooter = buildString {
                append("\u001b%-12345X")
                append("@PJL EOJ\r\n")
                append("\u001b%-12345X")
            }
            
            Log.d("CameraScreen", "📤 PJL 종료 명령 전송...")
            outputStream.write(pjlFooter.toByteArray(Charsets.US_ASCII))
            outputStream.flush()
        }
        
        Log.d("CameraScreen", "✅ 전송 완료!")
        // Success means only that every byte was written without an exception; no reply from the
        // printer is read.
        socket.close()
        
        Log.d("CameraScreen", "✅ Port 9100 인쇄 성공!")
        return@withContext true
        
    } catch (e: SocketTimeoutException) {
        // The order of the catches matters: timeout and refused connection get their own log
        // messages before the general handler. Every failure returns false and is not rethrown.
        Log.e("CameraScreen", "❌ 타임아웃 - 프린터가 응답하지 않습니다", e)
        return@withContext false
    } catch (e: ConnectException) {
        Log.e("CameraScreen", "❌ 연결 실패 - Port $PRINTER_PORT 가 닫혀있습니다", e)
        return@withContext false
    } catch (e: Exception) {
        Log.e("CameraScreen", "❌ Port 9100 전송 실패", e)
        return@withContext false
    }
}
