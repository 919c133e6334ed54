/*
 * Holds one shared printer manager for the whole process. It reads the saved printer type from the
 * "AppSettings" preferences, builds either a Bixolon USB manager or the Woosim Bluetooth manager,
 * and keeps that choice in currentPrinterType. initializePrinter has to run first: until then both
 * managers are null and the type is NONE, so isConnected, disconnect and the print paths find
 * nothing to use. print runs PrintOperation on the IO dispatcher. The internal printWithBixolon
 * rotates, scales, crops and composes the bitmap itself, then drives the SDK printer copy by copy.
 * printWithWoosim checks or rebuilds the Bluetooth socket and passes the untouched bitmap and
 * preprocessing options to WoosimHighQualityPrinter.
 */
package com.dratetia.smileprintauto.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Base64
import android.util.Log
import com.dratetia.smileprintauto.ipp.PrintFooterComposer
import com.dratetia.smileprintauto.ipp.PrintHeaderComposer
import com.dratetia.smileprintauto.utils.ImageAnalyzer
import com.dratetia.smileprintauto.utils.createOverlayBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 통합 프린터 매니저 - 프린터 타입에 따라 적절한 매니저로 라우팅
 */
class UnifiedPrinterManager private constructor(internal val context: Context) {

    /**
     * getInstance uses double-checked locking. The lock is taken only while no instance exists,
     * and the null check is repeated inside the lock so two threads racing on the first call still
     * build only one manager.
     */
    companion object {
        private const val TAG = "UnifiedPrinterManager"
        private const val PREFS_NAME = "AppSettings"
        private const val KEY_PRINTER_TYPE = "printer_type"

        @Volatile
        private var instance: UnifiedPrinterManager? = null

        /**
         * Only the first call's context is used, and only its applicationContext is kept. Later
         * calls return the existing manager and ignore their argument.
         */
        fun getInstance(context: Context): UnifiedPrinterManager {
            return instance ?: synchronized(this) {
                instance ?: UnifiedPrinterManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Created by initializePrinter only on the Bixolon branch, with a new object on each such
     * call. It stays null when a Woosim type is configured, and every use goes through a safe
     * call.
     */
    private var bixolonPrinterManager: BixolonPrinterManager? = null
    /**
     * Set by initializePrinter on the Woosim branch from the Bluetooth manager's getInstance. It
     * stays null for a Bixolon type or an unrecognised type string.
     */
    private var woosimBluetoothManager: BluetoothPrinterManager? = null
    /**
     * Readable from outside but written only by initializePrinter. Every branch there assigns
     * BIXOLON_USB or WOOSIM_BT, so NONE remains only until the first initialization.
     */
    var currentPrinterType: PrinterType = PrinterType.NONE
        private set

    /**
     * 초기화
     */
    fun initializePrinter() {
        // A missing key reads as "WOOSIM". Matching is by case-insensitive substring, so
        // "bixolon_usb" picks Bixolon, and a value containing both words also picks Bixolon
        // because that branch is tested first.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val printerTypeStr = prefs.getString(KEY_PRINTER_TYPE, "WOOSIM") ?: "WOOSIM"

        Log.d(TAG, "Initializing printer: $printerTypeStr")

        currentPrinterType = when {
            printerTypeStr.contains("BIXOLON", ignoreCase = true) -> {
                // The callbacks are attached before registerReceiver and before any connection
                // attempt, so connection events produced from here on already reach the listener.
                bixolonPrinterManager = BixolonPrinterManager(context)
                // 콜백 설정
                setupBixolonPrinterCallbacks()
                // BroadcastReceiver 등록
                bixolonPrinterManager?.registerReceiver()

                // 2단계: 저장된 권한 확인 및 자동 연결 시도
                Log.d(TAG, "Checking saved USB permission for Bixolon printer...")
                // A connection using the saved USB permission is tried first. Full discovery runs
                // only when that returns false with a device saved; with nothing saved,
                // checkSavedPermissionAndConnect has already searched.
                val hasSavedInfo = bixolonPrinterManager?.hasSavedDevice() ?: false
                val autoConnected = bixolonPrinterManager?.checkSavedPermissionAndConnect() ?: false

                if (!autoConnected && hasSavedInfo) {
                    // 3단계: 기본 연결 시도 (새로운 프린터 발견 및 연결)
                    Log.d(TAG, "No saved permission or auto-connect failed, attempting normal connection...")
                    bixolonPrinterManager?.findAndConnectPrinter()
                } else {
                    Log.d(TAG, "Auto-connected using saved USB permission")
                }

                PrinterType.BIXOLON_USB
            }
            printerTypeStr.contains("WOOSIM", ignoreCase = true) -> {
                // The shared Bluetooth manager instance is reused rather than created, so its
                // socket survives across reinitializations.
                woosimBluetoothManager = BluetoothPrinterManager.getInstance(context)

                // When permissions are missing or Bluetooth is off, no connection is attempted,
                // yet the type still becomes WOOSIM_BT. printWithWoosim repeats both checks and
                // reports which one failed.
                if (woosimBluetoothManager?.hasBluetoothPermissions() == true &&
                    woosimBluetoothManager?.isBluetoothEnabled() == true) {

                    Log.d(TAG, "Woosim Bluetooth manager initialized, attempting auto-connect...")

                    // 페어링된 우심 프린터 검색
                    val pairedDevices = woosimBluetoothManager?.searchForPairedPrinters() ?: emptyList()
                    Log.d(TAG, "Found ${pairedDevices.size} paired WOOSIM devices")

                    if (pairedDevices.isNotEmpty()) {
                        // The device that is connected is simply the first entry in the list that
                        // searchForPairedPrinters returns.
                        val targetDevice = pairedDevices.first() // 첫 번째 우심 프린터 선택
                        Log.d(TAG, "Attempting to connect to: ${targetDevice.name} (${targetDevice.address})")

                        // WOOSIM 자동 연결 시도
                        GlobalScope.launch {
                            // The connect runs in a GlobalScope coroutine, so initializePrinter
                            // returns before the socket exists. The outcome is only logged, and
                            // callers learn the state later through isConnected. Exceptions are
                            // caught here so they do not reach the coroutine's default handler.
                            try {
                                val connected = woosimBluetoothManager?.connectToPrinter(targetDevice) ?: false

                                if (connected) {
                                    Log.d(TAG, "✅ Successfully connected to WOOSIM printer: ${targetDevice.name}")
                                } else {
                                    Log.w(TAG, "❌ Failed to connect to WOOSIM printer: ${targetDevice.name}")
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "Error during WOOSIM auto-connect", e)
                            }
                        }
                    } else {
                        Log.w(TAG, "No paired WOOSIM printers found")
                    }
                } else {
                    Log.w(TAG, "Bluetooth permissions or bluetooth not enabled")
                }

                PrinterType.WOOSIM_BT
            }
            else -> {
                // No Woosim manager is fetched on this branch. On a first initialization
                // woosimBluetoothManager therefore stays null, isConnected returns false, and
                // printWithWoosim stops at its permission check.
                Log.w(TAG, "Unknown printer type: $printerTypeStr, defaulting to WOOSIM")
                PrinterType.WOOSIM_BT
            }
        }

        Log.d(TAG, "Printer initialized: $currentPrinterType")
    }

    /**
     * BIXOLON 프린터 콜백 설정
     */
    private fun setupBixolonPrinterCallbacks() {
        // Translates the three Bixolon manager events into listener calls, always calling
        // onConnectionChanged before the more specific method. The connectionListener field is
        // read when an event fires, so a listener set after initialization still receives later
        // events.
        bixolonPrinterManager?.connectionCallback = (object : BixolonPrinterManager.ConnectionCallback {
            override fun onConnected() {
                Log.d(TAG, "Bixolon printer connected via BixolonPrinterManager")
                connectionListener?.onConnectionChanged(true)
                connectionListener?.onConnected("BIXOLON")
            }

            override fun onDisconnected() {
                Log.d(TAG, "Bixolon printer disconnected")
                connectionListener?.onConnectionChanged(false)
                connectionListener?.onDisconnected()
            }

            override fun onConnectionFailed(error: String) {
                Log.e(TAG, "Bixolon connection failed: $error")
                connectionListener?.onConnectionChanged(false)
                connectionListener?.onError(error)
            }
        })
    }

    /**
     * 프린터 타입
     */
    enum class PrinterType {
        /**
         * NONE means initializePrinter has not run yet. The other two values correspond to the two
         * print paths.
         */
        NONE,
        BIXOLON_USB,
        WOOSIM_BT
    }

    /**
     * 연결 상태 리스너
     */
    interface ConnectionListener {
        /**
         * Every method has an empty default body, so a listener can override only the events it
         * needs.
         */
        fun onConnectionChanged(connected: Boolean) {}
        fun onConnected(deviceName: String) {}
        fun onDisconnected() {}
        fun onError(error: String) {}
    }

    /**
     * Holds a single listener: setting a new one replaces the old one, and passing null stops
     * notifications. In this class only the Bixolon callbacks call into it.
     */
    private var connectionListener: ConnectionListener? = null

    fun setConnectionListener(listener: ConnectionListener?) {
        connectionListener = listener
    }

    /**
     * 프린트 실행
     */
    suspend fun print(
        bitmap: Bitmap,
        copies: Int = 1,
        overlayPrint: Boolean = false,
        titlePrintEnabled: Boolean = false,
        serviceName: String = "즐거운 사진 서비스",
        logoImage: Bitmap? = null,
        printDateTime: Boolean = true,
        pushDensity: Int = 0,
        imageUri: android.net.Uri? = null
    ): PrintResult = withContext(Dispatchers.IO) {
        // withContext(Dispatchers.IO) moves PrintOperation's run, with its bitmap work and
        // blocking printer I/O, off the caller's thread. Its PrintResult is returned unchanged.
        PrintOperation(this@UnifiedPrinterManager, bitmap, copies, overlayPrint, titlePrintEnabled, serviceName,
            logoImage, printDateTime, pushDensity, imageUri).run()
    }

    /**
     * 설정된 프린터로 한 장 인쇄 (농도 지정)
     */
    suspend fun printImage(bitmap: Bitmap, density: Int): Boolean =
        print(bitmap, pushDensity = density).success

    /**
     * BIXOLON 프린트
     * @param imageUri 원본 이미지 URI (오버레이용)
     */
    internal suspend fun printWithBixolon(
        bitmap: Bitmap,
        copies: Int,
        overlayPrint: Boolean = false,
        titlePrintEnabled: Boolean = false,
        serviceName: String = "즐거운 사진 서비스",
        logoImage: Bitmap? = null,
        printDateTime: Boolean = true,
        pushDensity: Int = 0,
        imageUri: android.net.Uri? = null
    ): PrintResult {
        // Every exception thrown in the body becomes a failed PrintResult that carries the
        // exception message. The early returns below leave the method before the bitmap clean-up
        // at its end.
        return try {
            Log.d(TAG, "Printing with Bixolon - copies: $copies")

            // Get SharedPreferences at the beginning
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // 자동 가로 이미지 감지 및 보정 처리
            val autoRotateLandscape = prefs.getBoolean("auto_rotate_landscape", false)
            // originalBitmap keeps a reference to the caller's bitmap. Later code compares it with
            // processedBitmap by identity to tell whether a rotated copy was made and to avoid
            // recycling the caller's bitmap.
            var originalBitmap = bitmap
            var processedBitmap = bitmap
            // Defaults to 1.5. Only landscape images whose width divided by height reaches this
            // value are rotated.
            val aspectRatioThreshold = prefs.getFloat("auto_rotate_aspect_ratio", 1.5f)
            val imageAspectRatio = bitmap.width.toFloat() / bitmap.height

            // Example: a 3000x1800 image has a ratio of 1.667, which is at least 1.5, so it is
            // rotated clockwise into a new 1800x3000 bitmap. A 2000x1600 image has a ratio of 1.25
            // and is left as it is. Portrait and square images never reach either branch.
            if (autoRotateLandscape && bitmap.width > bitmap.height && imageAspectRatio >= aspectRatioThreshold) {
                Log.d(TAG, "가로 이미지 감지 (${bitmap.width}x${bitmap.height})")
                Log.d(TAG, "가로:세로 비율 = $imageAspectRatio (기준: $aspectRatioThreshold 이상)")
                Log.d(TAG, "90도 시계방향 회전 수행")

                val matrix = android.graphics.Matrix()
                matrix.postRotate(90f)
                processedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

                Log.d(TAG, "회전 후 크기: ${processedBitmap.width}x${processedBitmap.height}")
            } else if (autoRotateLandscape && bitmap.width > bitmap.height) {
                Log.d(TAG, "가로 이미지지만 비율이 기준 미달 (${bitmap.width}x${bitmap.height})")
                Log.d(TAG, "가로:세로 비율 = $imageAspectRatio < $aspectRatioThreshold")
                Log.d(TAG, "회전하지 않음")
            }

            // 프린터 연결 확인
            if (bixolonPrinterManager?.isConnected() != true) {
                // After findAndConnectPrinter the method waits a fixed 2 s and checks again. A
                // null Bixolon manager also fails here, because its isConnected reads as not true.
                Log.d(TAG, "Bixolon not connected, attempting connection...")
                bixolonPrinterManager?.findAndConnectPrinter()
                delay(2000)

                if (bixolonPrinterManager?.isConnected() != true) {
                    return PrintResult(false, "Bixolon 프린터 연결 실패")
                }
            }

            val printer = bixolonPrinterManager?.printer
                ?: return PrintResult(false, "프린터 인스턴스를 가져올 수 없습니다")

            // 추가 연결 상태 확인
            val managerConnected = bixolonPrinterManager?.isConnected() ?: false
            // The manager's flag and the SDK printer's own state are checked separately. A manager
            // that reports connected while the SDK object does not is given one reconnect attempt.
            val sdkConnected = printer.isConnected()
            Log.d(TAG, "Connection status - Manager: $managerConnected, SDK: $sdkConnected")

            if (!managerConnected) {
                Log.e(TAG, "Printer not connected at manager level")
                return PrintResult(false, "프린터가 연결되지 않았습니다")
            }

            if (!sdkConnected) {
                Log.w(TAG, "SDK connection lost, attempting reconnect...")
                bixolonPrinterManager?.reconnectPrinter()
                // After reconnectPrinter and a 1 s wait, the printer property is read again to
                // decide whether the SDK link came back.
                delay(1000)

                val reconnected = bixolonPrinterManager?.printer
                if (reconnected?.isConnected() != true) {
                    Log.e(TAG, "Failed to reconnect printer SDK")
                    return PrintResult(false, "프린터 재연결 실패")
                }
                Log.d(TAG, "Printer SDK reconnected successfully")
            }

            Log.d(TAG, "Printer connection confirmed")

            // 밀도 설정 (추가 밀도 조절 기능)
            val density = when {
                // Density is chosen in this order. A pushDensity above zero wins. Otherwise auto
                // adjustment, which defaults to on for Bixolon, uses ImageAnalyzer's
                // recommendation for the possibly rotated bitmap. Otherwise the stored
                // bixolon_density is used, defaulting to 10. A zero or negative push value falls
                // through to the next rule.
                pushDensity > 0 -> {
                    Log.d(TAG, "===== 푸시 농도 사용 =====")
                    Log.d(TAG, "푸시로 받은 농도 값: $pushDensity")
                    pushDensity
                }
                prefs.getBoolean("auto_density_adjustment", true) -> {
                    val imageCharacteristics = ImageAnalyzer.analyzeImage(processedBitmap)
                    val recommendedDensity = imageCharacteristics.recommendedDensity
                    Log.d(TAG, "===== 자동 농도 조정 =====")
                    Log.d(TAG, "이미지 특성:")
                    Log.d(TAG, "  - 밝기: ${String.format("%.2f", imageCharacteristics.averageBrightness)}")
                    Log.d(TAG, "  - 대비: ${String.format("%.2f", imageCharacteristics.contrast)}")
                    Log.d(TAG, "  - AI 스타일: ${imageCharacteristics.isHighContrast}")
                    Log.d(TAG, "  - 추천 농도: $recommendedDensity")
                    recommendedDensity
                }
                else -> {
                    Log.d(TAG, "===== 수동 농도 사용 =====")
                    Log.d(TAG, "설정된 농도 값: ${prefs.getInt("bixolon_density", 10)}")
                    prefs.getInt("bixolon_density", 10)
                }
            }

            // The SDK result is only logged, and printing continues whatever setDensity returns.
            val finalDensityResult = printer.setDensity(density)
            Log.d(TAG, "Bixolon 최종 농도 설정: $density, 결과: $finalDensityResult")

            // 라벨 설정 (기본 1200x1772)
            var labelWidth = prefs.getInt("bixolon_label_width", 1200)  // 기본 너비
            // The label defaults to 1200 dots wide with a height cap of 1772 dots. labelWidth is a
            // var because both scaling modes may shrink it.
            val labelMaxHeight = prefs.getInt("bixolon_label_max_height", 1772)  // 최대 높이
            val fillLabelMode = prefs.getBoolean("bixolon_fill_label", false)  // 라벨 꽉 채우기 모드

            // 이미지 비율 계산 (높이/너비)
            val aspectRatio = processedBitmap.height.toFloat() / processedBitmap.width.toFloat()

            // 원본 이미지 크기 저장
            val originalWidth = processedBitmap.width.toFloat()
            val originalHeight = processedBitmap.height.toFloat()

            // 스케일링 및 크롭 정보
            var scaleFactor: Float
            var labelHeight: Int
            var cropInfo: String

            // Fill mode scales until the label is covered and crops the overflow. Fit mode scales
            // until the whole image fits, so the resulting label may be narrower or shorter than
            // the configured one.
            if (fillLabelMode) {
                // 라벨 꽉 채우기 모드: 라벨을 채우고 넘치는 부분은 잘라냄
                val scaleX = labelWidth / originalWidth
                val scaleY = labelMaxHeight / originalHeight
                // Example: an 1800x3000 image on a 1200x1772 label gives scaleX 0.667 and scaleY
                // 0.591. The larger one, 0.667, scales the image to 1200x2000, which is cut to
                // 1200x1772, so 228 rows are cropped.
                scaleFactor = maxOf(scaleX, scaleY)  // 라벨을 꽉 채우도록 큰 스케일 사용

                // 스케일된 이미지 크기
                val scaledWidth = (originalWidth * scaleFactor).toInt()
                val scaledHeight = (originalHeight * scaleFactor).toInt()

                // 실제 사용할 크기 (라벨 크기로 제한)
                val actualWidth = minOf(scaledWidth, labelWidth)
                val actualHeight = minOf(scaledHeight, labelMaxHeight)

                // labelWidth and labelHeight now hold the cropped size, and the layout branches
                // below use them as the crop rectangle and as the canvas width.
                labelHeight = actualHeight
                labelWidth = actualWidth

                // 크롭된 부분 계산
                val croppedWidth = scaledWidth - actualWidth
                val croppedHeight = scaledHeight - actualHeight

                cropInfo = if (croppedWidth > 0 || croppedHeight > 0) {
                    "Cropped: ${croppedWidth}x${croppedHeight}px"
                } else {
                    "No crop needed"
                }

                Log.d(TAG, "===== FILL MODE (라벨 꽉 채우기) =====")
                Log.d(TAG, "Width scale: $scaleX, Height scale: $scaleY")
                Log.d(TAG, "Using fill scale: $scaleFactor")
                Log.d(TAG, "Scaled size: ${scaledWidth}x${scaledHeight} -> ${actualWidth}x${actualHeight}")
                Log.d(TAG, cropInfo)

            } else {
                // 기존 모드: 전체 이미지가 보이도록 축소
                val scaledHeight = (labelWidth * aspectRatio).toInt()
                val scaleFactorByWidth = labelWidth / originalWidth
                val scaledWidthForMaxHeight = (labelMaxHeight / aspectRatio).toInt()
                val scaleFactorByHeight = labelMaxHeight / originalHeight

                if (scaledHeight > labelMaxHeight) {
                    // 높이를 기준으로 축소
                    labelWidth = scaledWidthForMaxHeight
                    labelHeight = labelMaxHeight
                    scaleFactor = scaleFactorByHeight
                    cropInfo = "Fit to height (width reduced to $labelWidth)"

                    Log.d(TAG, "===== FIT MODE (전체 이미지 보이기) =====")
                    Log.d(TAG, "Height exceeds ${labelMaxHeight}px (${scaledHeight}px) - using height-based scaling")
                } else {
                    // 너비를 기준으로 스케일링
                    labelHeight = scaledHeight
                    scaleFactor = scaleFactorByWidth
                    cropInfo = "Fit to width (full width used)"

                    Log.d(TAG, "===== FIT MODE (전체 이미지 보이기) =====")
                    Log.d(TAG, "Height within limit (${scaledHeight}px) - using width-based scaling")
                }
            }

            Log.d(TAG, "Original size: ${processedBitmap.width}x${processedBitmap.height}px")
            Log.d(TAG, "Aspect ratio: $aspectRatio")
            Log.d(TAG, "Scale factor: $scaleFactor")
            Log.d(TAG, "Final label size: ${labelWidth}x${labelHeight}px")
            Log.d(TAG, cropInfo)

            // 오버레이 모드에 따른 이미지 처리
            Log.d(TAG, "★★★ BIXOLON LAYOUT CHECK ★★★")
            Log.d(TAG, "├─ overlayPrint: $overlayPrint")
            Log.d(TAG, "├─ titlePrintEnabled: $titlePrintEnabled")
            Log.d(TAG, "├─ printDateTime: $printDateTime")
            Log.d(TAG, "├─ serviceName: $serviceName")
            Log.d(TAG, "└─ logoImage: ${if (logoImage != null) "있음(${logoImage.width}x${logoImage.height})" else "없음"}")

            // The layout is picked from the two flags. With neither the title nor the date
            // enabled, the image is printed alone whatever overlayPrint says. Without overlay, a
            // header and footer are stacked around the image. With overlay, the text is drawn on
            // top of the image.
            val finalBitmap = when {
                // 오버레이 없이 인쇄 시 별도 레이아웃(헤더/이미지/푸터) 적용
                !overlayPrint && (titlePrintEnabled || printDateTime) -> {
                    Log.d(TAG, "")
                    Log.d(TAG, "═══════════════════════════════════")
                    Log.d(TAG, "📄 BIXOLON 별도 레이아웃 생성")
                    Log.d(TAG, "═══════════════════════════════════")
                    // 라벨 크기에 맞게 스케일링
                    val targetBitmap = if (fillLabelMode) {
                        // 채우기 모드에서는 크롭된 스케일 적용
                        val scaledWidth = (originalWidth * scaleFactor).toInt()
                        val scaledHeight = (originalHeight * scaleFactor).toInt()
                        val scaledBitmap = Bitmap.createScaledBitmap(processedBitmap, scaledWidth, scaledHeight, true)

                        // 중앙에서 잘라내기
                        val cropX = ((scaledWidth - labelWidth) / 2).coerceAtLeast(0)
                        val cropY = ((scaledHeight - labelHeight) / 2).coerceAtLeast(0)
                        Bitmap.createBitmap(scaledBitmap, cropX, cropY, labelWidth, labelHeight).also {
                            // Bitmap.createBitmap can hand back its source when the requested
                            // region is the whole bitmap, so the scaled bitmap is recycled only
                            // when a new one was returned.
                            if (scaledBitmap != it) scaledBitmap.recycle()
                        }.also {
                            Log.d(TAG, "Fill mode cropping - Original scaled: ${scaledWidth}x${scaledHeight}, Cropped: ${labelWidth}x${labelHeight}")
                        }
                    } else {
                        // In fit mode labelWidth and labelHeight were derived from the image's own
                        // ratio, so this scaling keeps the proportions without cropping.
                        Bitmap.createScaledBitmap(processedBitmap,
                            labelWidth,
                            labelHeight,
                            true)
                    }

                    // 1) 헤더(로고/서비스명/날짜시간) 생성
                    val headerBitmap = PrintHeaderComposer.composeHeader(
                        printerWidth = labelWidth,
                        logoImage = logoImage,
                        serviceName = if (titlePrintEnabled) serviceName else null,
                        showDate = printDateTime
                    )
                    // composeHeader may return null, and the header then contributes 0 px. The
                    // service name is passed only when the title is enabled.
                    val headerHeight = headerBitmap?.height ?: 0

                    // 2) 푸터(QR + 설명) 생성
                    val footerPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    // The footer is built only when footer_print_enabled is set. The QR code, 300
                    // px, is built only for a non-blank URL, and a blank description is passed as
                    // null. The QR bitmap is recycled once composeFooter has returned.
                    val footerEnabled = footerPrefs.getBoolean("footer_print_enabled", false)
                    val footerBitmap: Bitmap? = if (footerEnabled) {
                        val footerUrl = footerPrefs.getString("footer_url", "") ?: ""
                        val footerDescription = footerPrefs.getString("footer_description", "") ?: ""
                        val qrBitmap = if (footerUrl.isNotBlank()) {
                            PrintFooterComposer.generateQrBitmap(footerUrl, 300)
                        } else null
                        PrintFooterComposer.composeFooter(
                            printerWidth = labelWidth,
                            qrBitmap = qrBitmap,
                            description = if (footerDescription.isNotBlank()) footerDescription else null
                        ).also { qrBitmap?.recycle() }
                    } else null
                    val footerHeight = footerBitmap?.height ?: 0

                    Log.d(TAG, "헤더: ${headerHeight}px, 이미지: ${labelHeight}px, 푸터: ${footerHeight}px")

                    // 3) 세로 배치 Canvas 생성
                    val totalHeight = headerHeight + labelHeight + footerHeight
                    // The canvas is as wide as the label and as tall as all three parts together.
                    // For example, a 200 px header, a 1772 px image and a 400 px footer give 2372
                    // px.
                    val composedBitmap = Bitmap.createBitmap(
                        labelWidth,
                        totalHeight,
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = android.graphics.Canvas(composedBitmap)
                    // The white fill keeps any area not covered by a part blank on paper.
                    canvas.drawColor(android.graphics.Color.WHITE)
                    val paint = android.graphics.Paint().apply {
                        isAntiAlias = true
                        color = android.graphics.Color.BLACK
                    }

                    // yOffset moves down by each part's height after that part is drawn, so the
                    // parts are stacked without overlap. Each part bitmap is recycled once its
                    // pixels are on the canvas.
                    var yOffset = 0f

                    // 헤더 그리기
                    headerBitmap?.let {
                        canvas.drawBitmap(it, 0f, yOffset, paint)
                        yOffset += headerHeight
                        it.recycle()
                    }

                    // 이미지 그리기 - Android 8+ HARDWARE bitmap 호환성 처리
                    val drawableTarget = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        targetBitmap.config == Bitmap.Config.HARDWARE) {
                        // A software Canvas cannot draw a HARDWARE bitmap, so an ARGB_8888 copy is
                        // drawn instead and recycled right after drawing.
                        Log.d(TAG, "Hardware bitmap 감지 - Software bitmap으로 변환")
                        targetBitmap.copy(Bitmap.Config.ARGB_8888, false)
                    } else {
                        targetBitmap
                    }

                    canvas.drawBitmap(drawableTarget, 0f, yOffset, paint)
                    yOffset += labelHeight
                    if (drawableTarget != targetBitmap) {
                        drawableTarget.recycle()
                    }
                    targetBitmap.recycle()

                    // 푸터 그리기
                    footerBitmap?.let {
                        canvas.drawBitmap(it, 0f, yOffset, paint)
                        it.recycle()
                    }

                    Log.d(TAG, "▶ 별도 레이아웃 생성 완료!")
                    Log.d(TAG, "▶ 최종 이미지: ${composedBitmap.width}x${composedBitmap.height}")
                    Log.d(TAG, "═══════════════════════════════════")
                    Log.d(TAG, "")
                    composedBitmap
                }
                // The image is scaled or cropped to the label size first, so createOverlayBitmap
                // works on the final print size and the result stays label-sized.
                overlayPrint && (titlePrintEnabled || printDateTime) -> {
                    Log.d(TAG, "")
                    Log.d(TAG, "═══════════════════════════════════")
                    Log.d(TAG, "🎨 BIXOLON 오버레이 적용 시작")
                    Log.d(TAG, "═══════════════════════════════════")
                    // 축소/크롭 스케일링 먼저 적용
                    val scaledBitmap = if (fillLabelMode) {
                        // 채우기 모드에서는 크롭된 스케일 적용
                        val scaledWidth = (originalWidth * scaleFactor).toInt()
                        val scaledHeight = (originalHeight * scaleFactor).toInt()
                        val tempBitmap = Bitmap.createScaledBitmap(processedBitmap, scaledWidth, scaledHeight, true)
                        // 중앙에서 잘라내기
                        val cropX = ((scaledWidth - labelWidth) / 2).coerceAtLeast(0)
                        val cropY = ((scaledHeight - labelHeight) / 2).coerceAtLeast(0)
                        Bitmap.createBitmap(tempBitmap, cropX, cropY, labelWidth, labelHeight).also {
                            if (tempBitmap != it) tempBitmap.recycle()
                        }
                    } else {
                        Bitmap.createScaledBitmap(processedBitmap, labelWidth, labelHeight, true)
                    }
                    Log.d(TAG, "▶ 리사이징된 이미지: ${scaledBitmap.width}x${scaledBitmap.height}")

                    // autoRotateLandscape 설정으로 실제 회전된 이미지이면 true 전달
                    val isImageAutoRotated = processedBitmap != originalBitmap
                    val result = applyOverlayToBitmap(scaledBitmap, titlePrintEnabled, serviceName, logoImage, printDateTime, isImageAutoRotated, imageUri)
                    Log.d(TAG, "▶ 오버레이 적용 완료!")
                    Log.d(TAG, "▶ 최종 이미지: ${result.width}x${result.height}")
                    Log.d(TAG, "▶ 이미지 변경 여부: ${scaledBitmap != result}")
                    Log.d(TAG, "═══════════════════════════════════")
                    Log.d(TAG, "")
                    result
                }
                else -> {
                    Log.d(TAG, "")
                    Log.d(TAG, "⚠️ BIXOLON 이미지만 인쇄")
                    Log.d(TAG, "├─ 이유: 타이틀과 날짜시간 모두 비활성화")
                    Log.d(TAG, "")
                    // Same fill-or-fit scaling as the other branches, returned without a header,
                    // footer or overlay.
                    if (fillLabelMode) {
                        // 채우기 모드에서는 크롭된 스케일 적용
                        val scaledWidth = (originalWidth * scaleFactor).toInt()
                        val scaledHeight = (originalHeight * scaleFactor).toInt()
                        val tempBitmap = Bitmap.createScaledBitmap(processedBitmap, scaledWidth, scaledHeight, true)
                        // 중앙에서 잘라내기
                        val cropX = ((scaledWidth - labelWidth) / 2).coerceAtLeast(0)
                        val cropY = ((scaledHeight - labelHeight) / 2).coerceAtLeast(0)
                        Bitmap.createBitmap(tempBitmap, cropX, cropY, labelWidth, labelHeight).also {
                            if (tempBitmap != it) tempBitmap.recycle()
                        }
                    } else {
                        Bitmap.createScaledBitmap(processedBitmap, labelWidth, labelHeight, true)
                    }
                }
            }

            // Android 8+ HARDWARE bitmap 호환성 처리 (Bixolon 호환성)
            val printableBitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                finalBitmap.config == Bitmap.Config.HARDWARE) {
                // The ARGB_8888 copy replaces the HARDWARE bitmap for the SDK. The hardware one is
                // recycled unless it is processedBitmap itself, which the clean-up at the end
                // handles.
                Log.d(TAG, "Hardware bitmap 감지 - Software bitmap으로 변환 (Bixolon 호환성)")
                finalBitmap.copy(Bitmap.Config.ARGB_8888, false).also {
                    if (finalBitmap != processedBitmap) {
                        finalBitmap.recycle()
                    }
                }
            } else {
                finalBitmap
            }

            // 버퍼 클리어
            Log.d(TAG, "Clearing printer buffer...")
            // The printer buffer is cleared three times, 100 ms apart, before the label size is
            // set.
            repeat(3) {
                printer.clearBuffer()
                delay(100)
            }

            // 라벨 설정 - setLength, setWidth 사용
            val setLabelHeight = printableBitmap.height
            val setLabelWidth = printableBitmap.width

            Log.d(TAG, "Setting label size: width=${setLabelWidth}dots, height=${setLabelHeight}dots")

            val lengthResult = printer.setLength(setLabelHeight, 0, 0, 0)
            Log.d(TAG, "setLength($setLabelHeight, 0, 0, 0) result: $lengthResult")

            val widthResult = printer.setWidth(setLabelWidth)
            Log.d(TAG, "setWidth($setLabelWidth) result: $widthResult")

            // 이미지 출력 - drawBitmap 사용
            try {
                // Each copy draws the same bitmap at the origin at full label size and prints it
                // with print(1, 1), then waits 1.5 s. The buffer is cleared between copies but not
                // after the last one. A non-zero drawBitmap code aborts the remaining copies,
                // while the print() result is only logged. A copies value of zero or less prints
                // nothing and still reports success.
                repeat(copies) { index ->
                    Log.d(TAG, "==================== BIXOLON PRINT START (${index + 1}/$copies) ====================")
                    Log.d(TAG, "Final bitmap size: ${printableBitmap.width}x${printableBitmap.height}px")

                    // 좌표 계산 - 이미지가 라벨에 정확히 맞도록
                    // setLabelWidth/Height와 동일한 크기로 그려야 라벨에 꽉 참
                    val drawX = 0
                    val drawY = 0
                    val drawWidth = setLabelWidth   // 실제 인쇄될 이미지 너비 (라벨 너비와 동일)
                    val drawHeight = setLabelHeight // 실제 인쇄될 이미지 높이 (라벨 높이와 동일)

                    Log.d(TAG, "Drawing at position: x=$drawX, y=$drawY")
                    Log.d(TAG, "Drawing with size: width=$drawWidth, height=$drawHeight")

                    val result = printer.drawBitmap(
                        printableBitmap,
                        drawX, drawY,
                        drawWidth, drawHeight,
                        true
                    )

                    Log.d(TAG, "drawBitmap result code: $result (RC_SUCCESS=0)")

                    if (result != 0) {
                        Log.e(TAG, "drawBitmap failed with code: $result")
                        return PrintResult(false, "인쇄 중 오류 발생: $result")
                    }

                    // 인쇄 실행
                    val printResult = printer.print(1, 1)
                    Log.d(TAG, "Print command result: $printResult")
                    Log.d(TAG, "==================== BIXOLON PRINT END (${index + 1}/$copies) ====================")

                    delay(1500)  // 인쇄 완료 대기

                    // 다음 인쇄를 위해 버퍼 클리어 (마지막 인쇄 제외)
                    if (index < copies - 1) {
                        repeat(3) {
                            printer.clearBuffer()
                            delay(100)
                        }
                    }
                }
            } catch (e: NullPointerException) {
                // A NullPointerException from the SDK is handled here on its own: the buffer is
                // cleared three times and the user is asked to reconnect. Any other exception
                // reaches the outer catch.
                Log.e(TAG, "NullPointerException during drawBitmap - buffer may be corrupted", e)
                // 버퍼 재초기화 시도
                repeat(3) {
                    printer.clearBuffer()
                    delay(100)
                }
                return PrintResult(false, "인쇄 버퍼 오류 - 프린터를 다시 연결해주세요")
            }

            // Clean up
            if (printableBitmap != finalBitmap && !printableBitmap.isRecycled) {
                printableBitmap.recycle()
            }
            if (finalBitmap != processedBitmap && !finalBitmap.isRecycled) {
                finalBitmap.recycle()
            }
            if (processedBitmap != originalBitmap && !processedBitmap.isRecycled) {
                processedBitmap.recycle()
            }

            Log.d(TAG, "Bixolon print completed successfully")
            PrintResult(true, "인쇄 완료")

        } catch (e: Exception) {
            Log.e(TAG, "Bixolon print failed", e)
            PrintResult(false, "Bixolon 인쇄 실패: ${e.message}")
        }
    }

    /**
     * WOOSIM 프린트 - HighQualityPrinter 엔진 사용
     * @param imageUri 원본 이미지 URI (오버레이용)
     */
    internal suspend fun printWithWoosim(
        bitmap: Bitmap,
        copies: Int,
        overlayPrint: Boolean = false,
        titlePrintEnabled: Boolean = false,
        serviceName: String = "즐거운 사진 서비스",
        logoImage: Bitmap? = null,
        printDateTime: Boolean = true,
        pushDensity: Int = 0,
        imageUri: android.net.Uri? = null
    ): PrintResult {
        return try {
            Log.d(TAG, "Printing with Woosim - copies: $copies")

            // Bluetooth 권한 및 어댑터 확인
            if (woosimBluetoothManager?.hasBluetoothPermissions() != true) {
                return PrintResult(false, "블루투스 권한이 필요합니다")
            }
            if (woosimBluetoothManager?.isBluetoothEnabled() != true) {
                return PrintResult(false, "블루투스를 활성화해주세요")
            }

            // 연결 상태 확인 및 재연결
            var needsReconnection = true
            val currentSocket = woosimBluetoothManager?.getBluetoothSocket()

            if (currentSocket != null && currentSocket.isConnected) {
                needsReconnection = try {
                    // 소켓 상태 정밀 확인 - 간단한 output stream 테스트
                    currentSocket.outputStream?.write(byteArrayOf())
                    false // 연결 정상
                } catch (e: Exception) {
                    Log.w(TAG, "WOOSIM socket broken or disconnected: ${e.message}")
                    true // 소켓 깨짐, 재연결 필요
                }
            }

            if (needsReconnection) {
                Log.d(TAG, "WOOSIM needs reconnection, attempting...")

                // The old link is dropped and the method waits 500 ms before searching again, so
                // the new connection starts from a closed socket.
                woosimBluetoothManager?.disconnect()
                delay(500) // 연결 정리를 위한 대기

                // 다시 연결 시도
                val pairedDevices = woosimBluetoothManager?.searchForPairedPrinters() ?: emptyList()
                if (pairedDevices.isEmpty()) {
                    return PrintResult(false, "페어링된 WOOSIM 프린터를 찾을 수 없습니다")
                }

                val targetDevice = pairedDevices.first()
                Log.d(TAG, "Attempting to connect to WOOSIM: ${targetDevice.name}")

                // Up to three attempts are made against the first paired device. A connect counts
                // only if, after a 1 s wait, the socket takes a zero-length write and flush. A
                // failed check disconnects and waits 1 s more. Between attempts the wait grows as
                // attempt × 2000 ms: 2 s after the first, 4 s after the second, and none after the
                // third.
                var connectionSuccess = false
                // 연결 재시도 (최대 3번)
                for (attempt in 1..3) {
                    Log.d(TAG, "WOOSIM 연결 시도 $attempt/3")

                    val connected = woosimBluetoothManager?.connectToPrinter(targetDevice, 2) ?: false
                    if (connected) {
                        delay(1000) // 연결 안정화 대기

                        // 추가 연결 상태 확인
                        val socket = woosimBluetoothManager?.getBluetoothSocket()
                        if (socket != null && socket.isConnected) {
                            try {
                                // 테스트 명령으로 실제 연결 확인
                                socket.outputStream.write(byteArrayOf())
                                socket.outputStream.flush()
                                Log.d(TAG, "WOOSIM 연결 검증 성공")
                                connectionSuccess = true
                                break
                            } catch (e: Exception) {
                                Log.w(TAG, "WOOSIM 연결 검증 실패: ${e.message}")
                                woosimBluetoothManager?.disconnect()
                                delay(1000)
                            }
                        }
                    }

                    if (attempt < 3) {
                        Log.w(TAG, "WOOSIM 연결 실패, ${3 - attempt}회 재시도 남음")
                        delay(attempt * 2000L) // 점진적 대기시간 (2초, 4초)
                    }
                }

                if (!connectionSuccess) {
                    return PrintResult(false, "WOOSIM 프린터 연결 실패 (3회 시도)")
                }

                // A further 2 s pause follows a verified reconnect before any data is sent.
                delay(2000) // 연결 안정화를 위한 충분한 대기

                Log.d(TAG, "WOOSIM reconnected successfully")
            } else {
                Log.d(TAG, "WOOSIM already connected, no reconnection needed")
            }

            // The socket is read again here because the reconnect above may have opened a new one.
            val socket = woosimBluetoothManager?.getBluetoothSocket()
                ?: return PrintResult(false, "블루투스 소켓이 없습니다")

            val outputStream = socket.outputStream
                ?: return PrintResult(false, "출력 스트림이 없습니다")

            // 설정 로드
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // WOOSIM 프린터 용지 너비 설정
            val paperWidthMm = prefs.getInt("paper_width_mm", 113)
            Log.d(TAG, "WOOSIM 프린터 용지 너비 설정: ${paperWidthMm}mm")
            Log.d(TAG, "픽셀 너비: ${if (paperWidthMm == 80) "600px" else "800px"}")

            // Woosim 전용 프린터 인스턴스 생성
            val woosimPrinter = WoosimHighQualityPrinter(outputStream, context, paperWidthMm)

            // The initial assignment is overwritten at once. The order is a positive push value,
            // then auto adjustment, which defaults to off for Woosim, then woosim_density, falling
            // back to bixolon_density and then 11. With neither key stored the result is 11, and
            // with only bixolon_density=14 it is 14.
            var woosimDensity = pushDensity
            woosimDensity = when {
                pushDensity > 0 -> {
                    Log.d(TAG, "===== WOOSIM 푸시 농도 사용 =====")
                    Log.d(TAG, "푸시로 받은 농도 값: $pushDensity")
                    pushDensity
                }
                prefs.getBoolean("auto_density_adjustment", false) -> {
                    // 자동 밀도 조정 사용
                    val imageCharacteristics = ImageAnalyzer.analyzeImage(bitmap)
                    val recommendedDensity = imageCharacteristics.recommendedDensity

                    Log.d(TAG, "===== WOOSIM 자동 농도 조정 =====")
                    Log.d(TAG, "이미지 특성:")
                    Log.d(TAG, "  - 밝기: ${String.format("%.2f", imageCharacteristics.averageBrightness)}")
                    Log.d(TAG, "  - 대비: ${String.format("%.2f", imageCharacteristics.contrast)}")
                    Log.d(TAG, "  - AI 스타일: ${imageCharacteristics.isHighContrast}")
                    Log.d(TAG, "  - 추천 농도: $recommendedDensity")

                    recommendedDensity
                }
                else -> {
                    // 수동 밀도 사용
                    val settingDensity = prefs.getInt("woosim_density", prefs.getInt("bixolon_density", 11))
                    Log.d(TAG, "===== WOOSIM 수동 농도 사용 =====")
                    Log.d(TAG, "설정된 농도 값: $settingDensity")
                    settingDensity
                }
            }

            Log.d(TAG, "WOOSIM 최종 농도 설정: $woosimDensity")

            // Preprocessing settings are re-read for every copy, with defaults of brightness -10,
            // contrast 1.2 and threshold 128. A false result stops the remaining copies and names
            // the copy that failed. There is a 500 ms gap after each copy.
            repeat(copies) { index ->
                Log.d(TAG, "Printing copy ${index + 1}/$copies")

                // Woosim 이미지 전처리 설정
                val brightnessOffset = prefs.getFloat("woosim_brightness_offset", -10f)
                val contrastLevel = prefs.getFloat("woosim_contrast_level", 1.2f)
                val threshold = prefs.getInt("woosim_threshold", 128) // 흑백 임계값 (기본 128)
                Log.d(TAG, "===== WOOSIM 이미지 전처리 옵션 =====")
                Log.d(TAG, "밝기 오프셋: $brightnessOffset")
                Log.d(TAG, "명암 대비: $contrastLevel")
                Log.d(TAG, "흑백 임계값: $threshold")

                val options = BmpPrintOptions(
                    threshold = threshold, // 흑백 임계값
                    contrastLevel = contrastLevel,    // 대비 조정
                    brightnessOffset = brightnessOffset,  // 밝기 오프셋
                    printDensity = woosimDensity            // 계산된 농도 사용
                )

                // The original bitmap and all overlay flags go to printHighQualityBMP unchanged.
                // This method does no rotation, scaling or layout of its own.
                val result = woosimPrinter.printHighQualityBMP(
                    bitmap = bitmap,
                    options = options,
                    overlayPrint = overlayPrint,
                    titlePrintEnabled = titlePrintEnabled,
                    serviceName = serviceName,
                    logoImage = logoImage,
                    printDateTime = printDateTime,
                    imageUri = imageUri
                )

                if (!result) {
                    return PrintResult(false, "Woosim 인쇄 실패 (${index + 1}/$copies)")
                }

                delay(500)
            }

            Log.d(TAG, "Woosim print completed successfully")
            PrintResult(true, "인쇄 완료")

        } catch (e: Exception) {
            Log.e(TAG, "Woosim print failed", e)
            PrintResult(false, "WOOSIM 인쇄 실패: ${e.message}")
        }
    }

    /**
     * 프린트 결과
     */
    data class PrintResult(
        val success: Boolean,
        val message: String
    )

    /**
     * 연결 상태 확인
     */
    fun isConnected(): Boolean {
        /**
         * For Bixolon the manager's flag is trusted. For Woosim the socket itself is inspected,
         * and NONE is always reported as disconnected.
         */
        return when (currentPrinterType) {
            PrinterType.BIXOLON_USB -> {
                val connected = bixolonPrinterManager?.isConnected() ?: false
                Log.d(TAG, "BIXOLON connection status check: $connected")
                connected
            }
            PrinterType.WOOSIM_BT -> {
                // Woosim Bluetooth 소켓 연결 상태 정밀 확인
                val socket = woosimBluetoothManager?.getBluetoothSocket()
                // A null or unconnected socket reads as false. Otherwise this check only confirms
                // that the outputStream getter does not throw, and writes nothing, unlike the
                // zero-length write probe in printWithWoosim.
                if (socket == null || !socket.isConnected) {
                    false
                } else {
                    // 소켓이 연결되어 있어도 실제 통신 가능한지 확인
                    try {
                        socket.outputStream // 출력 스트림 접근 가능 여부 확인
                        true
                    } catch (e: Exception) {
                        Log.w(TAG, "WOOSIM socket exists but outputStream failed: ${e.message}")
                        false
                    }
                }
            }
            PrinterType.NONE -> {
                false
            }
        }
    }

    /**
     * 프린터 상태 문자열
     */
    fun getStatus(): String {
        // Because initialization never leaves the type at NONE, "not_configured" appears only
        // before initializePrinter has run.
        return when {
            isConnected() -> "connected"
            currentPrinterType != PrinterType.NONE -> "disconnected"
            else -> "not_configured"
        }
    }

    /**
     * 현재 프린터 타입 문자열
     */
    fun getCurrentPrinterTypeString(): String {
        return when (currentPrinterType) {
            PrinterType.BIXOLON_USB -> "BIXOLON USB Printer"
            PrinterType.WOOSIM_BT -> "WOOSIM Bluetooth Printer"
            PrinterType.NONE -> "No Printer"
        }
    }

    /**
     * 비트맵에 오버레이 적용 (createOverlayBitmap 사용)
     * @param isAutoRotated autoRotateLandscape으로 회전된 이미지인 경우 true
     * @param imageUri 원본 이미지 URI
     */
    private fun applyOverlayToBitmap(
        bitmap: Bitmap,
        titlePrintEnabled: Boolean,
        serviceName: String,
        logoImage: Bitmap?,
        printDateTime: Boolean,
        isAutoRotated: Boolean = false,
        imageUri: android.net.Uri? = null
    ): Bitmap {
        // Passes the manager's application context and the source image URI through to
        // createOverlayBitmap, along with the title, logo, date and rotation flags.
        return createOverlayBitmap(
            bitmap,
            titlePrintEnabled,
            serviceName,
            logoImage,
            printDateTime,
            isAutoRotated,
            context,
            imageUri  // 원본 이미지 URI 전달
        )
    }

    /**
     * 연결 해제
     */
    fun disconnect() {
        // Acts on the current type only. For Bixolon the receiver is also unregistered. Failures
        // are logged and swallowed, and neither the manager fields nor currentPrinterType are
        // reset.
        try {
            when (currentPrinterType) {
                PrinterType.BIXOLON_USB -> {
                    bixolonPrinterManager?.disconnect()
                    bixolonPrinterManager?.unregisterReceiver()
                }
                PrinterType.WOOSIM_BT -> {
                    woosimBluetoothManager?.disconnect()
                }
                PrinterType.NONE -> {}
            }
            Log.d(TAG, "Printer disconnected")
        } catch (e: Exception) {
            Log.e(TAG, "Error disconnecting printer", e)
        }
    }

    /**
     * BIXOLON 푸시용 재연결
     */
    suspend fun reconnectBixolonForPush(): Boolean {
        // Returns false for any type other than Bixolon, and true straight away when the Bixolon
        // manager already reports a connection.
        if (currentPrinterType != PrinterType.BIXOLON_USB) {
            Log.d(TAG, "BIXOLON이 아닌 프린터 타입: $currentPrinterType")
            return false
        }

        Log.d(TAG, "===== BIXOLON 푸시용 재연결 =====")

        if (bixolonPrinterManager?.isConnected() == true) {
            Log.d(TAG, "BIXOLON 이미 연결됨")
            return true
        }

        // Receiver registration and both connection steps run on the main dispatcher. The
        // connection state is read right after them, with no waiting period, and any exception
        // yields false.
        return withContext(Dispatchers.Main) {
            try {
                bixolonPrinterManager?.registerReceiver()

                // 1단계: 저장된 권한 확인 및 자동 연결 시도
                val autoReconnected = bixolonPrinterManager?.checkSavedPermissionAndConnect() ?: false
                if (!autoReconnected) {
                    // 2단계: 저장된 권한으로 연결 실패 시 재시도
                    Log.d(TAG, "저장된 권한으로 연결 실패 - 화면 꺼짐 모드로 재시도")
                    bixolonPrinterManager?.findAndConnectPrinter(screenOff = true)
                }

                val isConnected = bixolonPrinterManager?.isConnected() ?: false
                Log.d(TAG, "BIXOLON 재연결 결과: $isConnected")
                isConnected
            } catch (e: Exception) {
                Log.e(TAG, "BIXOLON 재연결 중 오류", e)
                false
            }
        }
    }

    /**
     * SharedPreferences에서 로고 로드
     */
    internal fun loadLogoFromPrefs(prefs: android.content.SharedPreferences): Bitmap? {
        // Returns null when no logo is stored. Base64 decoding throws on malformed text and lands
        // in the catch, and BitmapFactory returns null for bytes it cannot decode.
        return try {
            val logoBase64 = prefs.getString("logo_image", null)
            if (logoBase64 != null) {
                val logoBytes = Base64.decode(logoBase64, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.size)
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "로고 로드 실패", e)
            null
        }
    }

    /**
     * 프린터 타입 변경
     */
    fun changePrinterType(printerType: String) {
        // The order matters. disconnect still acts on the old type, the new value is saved, and
        // initializePrinter then reads it back. apply() updates the in-memory preferences
        // immediately, so the re-read sees the new type even before the disk write finishes.
        Log.d(TAG, "Changing printer type to: $printerType")

        // 기존 연결 해제
        disconnect()

        // 새 설정 저장
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_PRINTER_TYPE, printerType).apply()

        // 재초기화
        initializePrinter()
    }
}
