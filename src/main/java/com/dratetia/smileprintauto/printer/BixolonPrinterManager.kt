/*
 * Finds, authorises and drives a label printer over USB, with a Bluetooth path for an already
 * paired printer, and prints bitmaps through BixolonLabelPrinter. USB discovery starts in
 * findAndConnectPrinter, checkSavedPermissionAndConnect or the ATTACHED broadcast, and each path
 * ends in requestPermissionAndConnect or connectToDevice. A permission answer returns through
 * usbReceiver, which posts connectToDevice 500 ms later on the main looper. State is shared
 * through printer, isConnected, usbDevice, bluetoothDevice and the isRequestingPermission guard,
 * and the last USB device is kept in the "usb_permissions" preferences so later calls can
 * reconnect without a prompt. registerReceiver must run before broadcasts can arrive, and
 * release() disconnects and unregisters at the end.
 */
package com.dratetia.smileprintauto.printer

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Looper
import android.util.Log
import com.bixolon.labelprinter.BixolonLabelPrinter
import com.dratetia.smileprintauto.ui.LabelLayout
import com.dratetia.smileprintauto.ui.LabelStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * BixolonLabelPrinter SDK를 사용하는 USB 프린터 매니저
 *
 * - VendorID: 5380
 */
class BixolonPrinterManager(private val context: Context) {

    companion object {
        private const val TAG = "BixolonPrinterManager"
        /**
         * Every USB match in this class compares vendorId with this value alone; productId is
         * saved and logged but never used to pick a device.
         */
        private const val VENDOR_ID = 5380  // BIXOLON USB Vendor ID
        /**
         * Used as the action of the permission PendingIntent and in the receiver filter; both must
         * carry this same string or the permission answer never reaches usbReceiver.
         */
        private const val ACTION_USB_PERMISSION = "com.dratetia.smileprintauto.USB_PERMISSION"

        // 레이블 크기 설정 (dots)
        const val LABEL_WIDTH = 940
        /**
         * Together with LABEL_WIDTH, this is the exact size printBitmap stretches every image to
         * before drawing it at (0, 0).
         */
        const val LABEL_HEIGHT = 1200
    }

    /**
     * Set by connectToDevice or connectToDefaultPrinter and readable from outside, but only
     * replaced inside this class; a failed USB connect nulls it.
     */
    var printer: BixolonLabelPrinter? = null
        private set
    /**
     * Set only after a USB connect succeeds. The DETACHED branch compares against it,
     * reconnectPrinter reuses it, and disconnect or a Bluetooth connect clears it.
     */
    private var usbDevice: UsbDevice? = null
    /**
     * Non-null only while a link made by connectToDefaultPrinter is current; disconnect uses it to
     * choose the Bluetooth onDisconnected overload.
     */
    private var bluetoothDevice: BluetoothDevice? = null
    private val usbManager: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Cached flag that every print path reads. The connect methods set and clear it, and
     * disconnect and a throwing healthCheck also clear it.
     */
    private var isConnected = false
    private var isReceiverRegistered = false  // BroadcastReceiver 등록 상태 플래그
    /**
     * Set just before a permission dialog is requested and cleared by the permission broadcast or
     * by the 10 s timeout. While it is set, ATTACHED events and further requests are ignored.
     */
    private var isRequestingPermission = false  // USB 권한 요청 중 플래그 (중복 요청 방지)

    /**
     * All methods have empty default bodies, so a listener overrides only what it needs. The USB
     * path calls the parameterless overloads and the Bluetooth path calls the ones taking a
     * BluetoothDevice.
     */
    interface ConnectionCallback {
        fun onConnected() {}
        fun onDisconnected() {}
        fun onConnectionFailed(error: String) {}

        // 블루투스 연결 (connectToDefaultPrinter, ui/BixolonPrinterSetup)
        fun onConnected(device: BluetoothDevice) {}
        fun onDisconnected(device: BluetoothDevice?) {}
        fun onConnectionFailed(device: BluetoothDevice?, error: String) {}
    }

    /**
     * Single listener. Every call site uses ?., so with no listener set, results are only logged.
     */
    var connectionCallback: ConnectionCallback? = null

    // USB 권한 및 연결/해제 이벤트 수신기
    private val usbReceiver = object : BroadcastReceiver() {
        // Handles the three actions added in registerReceiver. Connects are posted to the main
        // looper instead of being made inline.
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "BroadcastReceiver - Action received: ${intent.action}")
            when (intent.action) {
                ACTION_USB_PERMISSION -> {
                    // Here, this is the receiver object, so the lock is held on the receiver and
                    // not on the manager.
                    synchronized(this) {
                        // The guard is cleared first, for both grant and denial, so a later
                        // ATTACHED event or findAndConnectPrinter can ask again.
                        Log.d(TAG, "USB_PERMISSION action 처리 시작")

                        // 권한 요청 플래그 리셋
                        isRequestingPermission = false
                        Log.d(TAG, "권한 요청 플래그 리셋 완료")

                        // API 33 added the typed getParcelableExtra, and older releases need the
                        // deprecated untyped form; the same choice repeats in the other two
                        // branches.
                        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                        }

                        Log.d(TAG, "USB Device: ${device?.deviceName ?: "null"}")
                        val permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        Log.d(TAG, "권한 승인 여부: $permissionGranted")

                        if (permissionGranted) {
                            device?.let {
                                Log.d(TAG, "USB 권한 승인됨 - 디바이스: ${it.deviceName}, VendorId: ${it.vendorId}")
                                Log.d(TAG, "ProductName: ${it.productName ?: "N/A"}")

                                // 이미 연결되어 있는 경우 중복 연결 시도 방지
                                if (isConnected) {
                                    // The return leaves onReceive entirely, so nothing is saved or
                                    // posted while a connection already exists.
                                    Log.d(TAG, "이미 연결되어 있음 - 중복 연결 시도 무시")
                                    return
                                }

                                // 권한 정보 저장
                                saveUsbDeviceInfo(it)
                                Log.d(TAG, "USB 디바이스 정보 저장 완료")

                                // 약간의 지연 후 USB 연결 시도
                                Log.d(TAG, "500ms 후 연결 시도 예정...")
                                // Runs 500 ms later on the main looper, so connectToDevice
                                // executes on the main thread and builds the SDK instance
                                // directly.
                                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                                    Log.d(TAG, "지연 시간 경과 - 연결 시도 시작")
                                    connectToDevice(it)
                                }, 500)
                            } ?: Log.e(TAG, "USB 권한은 승인되었으나 디바이스가 null")
                        } else {
                            Log.w(TAG, "USB 권한 거부됨 - 사용자가 거부했거나 취소함")
                            // Only a denial reaches the listener; a grant that arrives with a null
                            // device is only logged.
                            connectionCallback?.onConnectionFailed("USB 권한이 거부되었습니다")
                        }
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    }
                    device?.let {
                        // Only the device this manager connected to triggers disconnect;
                        // unplugging any other USB device is ignored.
                        if (it == usbDevice) {
                            Log.d(TAG, "USB 프린터 연결 해제됨")
                            disconnect()
                            connectionCallback?.onDisconnected()
                        }
                    }
                }
                // Auto-connects a newly plugged printer. It is skipped while connected or while a
                // permission request is pending, and only devices with VENDOR_ID are considered.
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    // USB 디바이스 연결 감지

                    // 이미 연결되어 있으면 무시
                    if (isConnected) {
                        Log.d(TAG, "이미 연결되어 있음 - USB_DEVICE_ATTACHED 무시")
                        return
                    }

                    // 권한 요청 중이면 무시 (중복 이벤트 방지)
                    if (isRequestingPermission) {
                        Log.d(TAG, "이미 권한 요청 중 - USB_DEVICE_ATTACHED 무시")
                        return
                    }

                    val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    }

                    device?.let {
                        // BIXOLON 프린터인지 확인
                        if (it.vendorId == VENDOR_ID) {
                            Log.d(TAG, "===== BIXOLON 프린터 연결 감지 =====")
                            Log.d(TAG, "디바이스: ${it.deviceName}")
                            Log.d(TAG, "VendorId: ${it.vendorId}, ProductId: ${it.productId}")

                            // USB 권한 확인
                            val hasPermission = usbManager.hasPermission(it)
                            Log.d(TAG, "USB 권한 상태: $hasPermission")

                            if (hasPermission) {
                                // 권한이 이미 있으면 바로 연결 시도
                                Log.d(TAG, "✅ USB 권한이 이미 있음 - 직접 연결 시작")
                                saveUsbDeviceInfo(it)

                                // 약간의 지연 후 연결
                                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                                    // isConnected is read again when the posted task runs, because
                                    // another path may have connected during the 500 ms.
                                    if (!isConnected) {
                                        connectToDevice(it)
                                    }
                                }, 500)
                            } else {
                                // 권한이 없으면 권한 요청
                                Log.d(TAG, "❌ USB 권한 없음 - 권한 요청")
                                // Without permission, this shows the system dialog, and the answer
                                // comes back as ACTION_USB_PERMISSION to this same receiver.
                                requestPermissionAndConnect(it)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * isReceiverRegistered makes repeat calls no-ops, and the lock here is the manager itself.
     */
    fun registerReceiver() {
        synchronized(this) {
            if (!isReceiverRegistered) {
                // 기존 리시버가 있을 수 있으므로 먼저 해제 시도 (에러 무시)
                try {
                    // Unregistering first clears any registration left over while the flag was
                    // false. The exception thrown for a receiver that is not registered is
                    // swallowed.
                    context.unregisterReceiver(usbReceiver)
                    Log.d(TAG, "기존 BroadcastReceiver 해제됨")
                } catch (e: Exception) {
                    // 등록되지 않은 경우 에러 무시
                }

                val filter = IntentFilter().apply {
                    addAction(ACTION_USB_PERMISSION)
                    addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                    addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                }
                try {
                    // From API 33 the export status must be given; RECEIVER_NOT_EXPORTED is used,
                    // and the permission intent is made explicit with setPackage.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                    } else {
                        context.registerReceiver(usbReceiver, filter)
                    }
                    isReceiverRegistered = true
                    Log.d(TAG, "USB BroadcastReceiver 등록됨 (ATTACH/DETACH 모니터링 포함) - 인스턴스: ${this.hashCode()}")
                } catch (e: Exception) {
                    Log.e(TAG, "BroadcastReceiver 등록 실패", e)
                    // A failed registration leaves the flag false, so the next call tries again.
                    isReceiverRegistered = false
                }
            } else {
                Log.d(TAG, "BroadcastReceiver 이미 등록됨 - 중복 등록 방지")
            }
        }
    }

    /**
     * The flag is cleared even when unregistering throws, so registerReceiver can register afresh
     * afterwards.
     */
    fun unregisterReceiver() {
        if (!isReceiverRegistered) {
            Log.d(TAG, "BroadcastReceiver 등록되지 않음 - 해제 불필요")
            return
        }

        try {
            context.unregisterReceiver(usbReceiver)
            isReceiverRegistered = false
            Log.d(TAG, "USB BroadcastReceiver 해제됨")
        } catch (e: Exception) {
            Log.e(TAG, "BroadcastReceiver 해제 실패", e)
            isReceiverRegistered = false  // 에러 발생해도 플래그 리셋
        }
    }

    /**
     * 프린터 검색 및 연결 함수
     * 화면이 꺼진 상태에서는 USB 권한 요청을 하지 않음
     * @param isRetry 재시도 여부 - true면 권한이 클리어되지 않음
     * @param screenOff 화면이 꺼진 상태 여부
     */
    fun findAndConnectPrinter(isRetry: Boolean = false, screenOff: Boolean = false) {
        // deviceList is a map of the devices attached at this moment, keyed by device name.
        val deviceList = usbManager.deviceList
        Log.d(TAG, "USB 기기 검색 시작. 발견된 기기 수: ${deviceList.size}")

        // 모든 USB 기기 정보 출력
        deviceList.values.forEach { device ->
            Log.d(TAG, "USB Device found: VendorId=${device.vendorId} (0x${device.vendorId.toString(16)}), " +
                       "ProductId=${device.productId}, DeviceName=${device.deviceName}, " +
                       "ProductName=${device.productName ?: "N/A"}")
        }

        // Only the first device with VENDOR_ID is used; with two such printers attached, the map's
        // iteration order decides which one.
        val bixolonDevice = deviceList.values.firstOrNull { device ->
            device.vendorId == VENDOR_ID
        }

        if (bixolonDevice != null) {
            Log.d(TAG, "BIXOLON 프린터 발견: ${bixolonDevice.deviceName}, VendorID: ${bixolonDevice.vendorId}")

            // With screenOff true, no permission dialog is ever opened: it connects only when
            // permission already exists, and otherwise reports failure.
            if (screenOff) {
                // 화면이 꺼진 상태에서는 USB 권한 요청 불가
                // 이미 권한이 있는 경우에만 연결 시도
                if (usbManager.hasPermission(bixolonDevice)) {
                    Log.d(TAG, "USB 권한이 이미 있음 - 직접 연결 (화면 꺼짐)")
                    saveUsbDeviceInfo(bixolonDevice)
                    connectToDevice(bixolonDevice)
                } else {
                    Log.w(TAG, "화면이 꺼진 상태에서는 USB 권한 요청 불가")
                    connectionCallback?.onConnectionFailed("USB 권한이 없습니다. 앱을 열어 권한을 승인해주세요.")
                }
            } else {
                // 화면이 켜진 상태 - 정상적으로 권한 요청 가능
                requestPermissionAndConnect(bixolonDevice)
            }
        } else {
            Log.w(TAG, "BIXOLON 프린터를 찾을 수 없습니다 (VendorID: $VENDOR_ID = 0x${VENDOR_ID.toString(16)})")

            // 재시도가 아닐 때만 저장된 권한 정보 클리어
            if (!isRetry && !screenOff) {
                // On a first, screen-on attempt, not finding the printer drops the saved device,
                // so hasSavedDevice turns false and checkSavedPermissionAndConnect falls back to a
                // fresh search. Retries and screen-off calls keep it.
                val prefs = context.getSharedPreferences("usb_permissions", Context.MODE_PRIVATE)
                val savedDeviceName = prefs.getString("bixolon_device_name", null)
                if (savedDeviceName != null) {
                    Log.d(TAG, "저장된 디바이스 정보를 클리어합니다: $savedDeviceName")
                    clearSavedPermission()
                }
            }

            // Failure is reported whether or not saved info was cleared.
            connectionCallback?.onConnectionFailed("BIXOLON 프린터를 찾을 수 없습니다. USB 연결을 확인해주세요.")
        }
    }

    /**
     * USB 권한 요청 및 연결
     */
    private fun requestPermissionAndConnect(device: UsbDevice) {
        // With permission already held, the connect runs synchronously; otherwise it happens later
        // from usbReceiver.
        if (usbManager.hasPermission(device)) {
            Log.d(TAG, "USB 권한이 이미 부여됨")
            saveUsbDeviceInfo(device)
            connectToDevice(device)
        } else {
            // 이미 권한 요청 중이면 중복 요청 방지
            if (isRequestingPermission) {
                Log.d(TAG, "이미 USB 권한 요청 중 - 중복 요청 방지")
                return
            }

            // 권한 요청 플래그 설정
            isRequestingPermission = true
            // The guard is set before the dialog is requested, so an ATTACHED broadcast or a
            // second call arriving meanwhile is dropped.
            Log.d(TAG, "USB 권한 요청 시작")
            Log.d(TAG, "요청 디바이스: ${device.deviceName}, VendorId: ${device.vendorId}")

            // Android 버전별 PendingIntent 플래그
            val flags = getPendingIntentFlags()

            // setPackage makes the broadcast explicit, so only this app receives the result.
            val intent = Intent(ACTION_USB_PERMISSION).apply {
                setPackage(context.packageName)  // 패키지 명시
                putExtra(UsbManager.EXTRA_DEVICE, device)
            }

            // requestCode is the device id, so each device gets its own PendingIntent, and a
            // repeat request for the same device updates it through FLAG_UPDATE_CURRENT. The
            // system adds EXTRA_PERMISSION_GRANTED to this intent, which needs it to be mutable on
            // API 31+.
            val permissionIntent = PendingIntent.getBroadcast(
                context,
                device.deviceId,  // requestCode로 deviceId 사용
                intent,
                flags or PendingIntent.FLAG_UPDATE_CURRENT
            )

            Log.d(TAG, "PendingIntent 생성 완료 - requestCode: ${device.deviceId}")
            usbManager.requestPermission(device, permissionIntent)
            Log.d(TAG, "USB 권한 요청 전송됨")

            // 10초 후에도 권한 요청 플래그가 그대로면 리셋 (타임아웃)
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                // If no permission broadcast arrives within 10000 ms, the guard is released so a
                // later attempt can ask again.
                if (isRequestingPermission) {
                    Log.d(TAG, "USB 권한 요청 타임아웃 - 플래그 리셋")
                    isRequestingPermission = false
                }
            }, 10000)
        }
    }

    /**
     * Android 버전별 PendingIntent 플래그 반환
     */
    private fun getPendingIntentFlags(): Int {
        // The call site ORs the result with FLAG_UPDATE_CURRENT. Example: on API 32 the final
        // flags are FLAG_MUTABLE | FLAG_UPDATE_CURRENT; below API 31 the OR adds nothing, because
        // the value already is FLAG_UPDATE_CURRENT.
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                // Android 14+: MUTABLE + 암시적 인텐트 허용
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                // Android 12-13
                PendingIntent.FLAG_MUTABLE
            }
            else -> {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        }
    }

    /**
     * USB 디바이스 연결
     */
    private fun connectToDevice(device: UsbDevice) {
        // Runs the whole USB connect synchronously and reports through connectionCallback. It
        // checks permission, discards any previous instance, creates the SDK object on the main
        // thread, calls connect(device) and interprets its String result. On success usbDevice is
        // recorded; on failure printer ends null and usbDevice keeps its old value.
        Log.d(TAG, "========================================")
        Log.d(TAG, "USB 디바이스 연결 시작")
        Log.d(TAG, "디바이스명: ${device.deviceName}")
        Log.d(TAG, "VendorId: ${device.vendorId}")
        Log.d(TAG, "ProductId: ${device.productId}")
        Log.d(TAG, "========================================")

        // 먼저 권한 확인
        if (!usbManager.hasPermission(device)) {
            Log.e(TAG, "❌ USB 권한이 없습니다! 연결 중단")
            connectionCallback?.onConnectionFailed("USB 권한이 없습니다")
            // Returns without touching isConnected or printer.
            return
        }

        Log.d(TAG, "✅ USB 권한 확인됨")

        // 기존 프린터 인스턴스 안전하게 정리
        if (printer != null) {
            // If disconnect throws, printer is not nulled here, but the creation below overwrites
            // it anyway.
            try {
                printer?.disconnect()
                printer = null
                Log.d(TAG, "기존 프린터 인스턴스 정리 완료")
            } catch (e: Exception) {
                Log.w(TAG, "기존 프린터 정리 중 오류", e)
            }
        }

        try {
            // BixolonLabelPrinter는 UI 스레드에서 생성
            printer = if (Looper.myLooper() == Looper.getMainLooper()) {
                // 현재 UI 스레드인 경우 바로 생성
                try {
                    // Created directly on the main thread. Any exception other than the two errors
                    // below falls to the outer catch and is reported as a USB connection error.
                    BixolonLabelPrinter(context)
                } catch (e: NoClassDefFoundError) {
                    // PDF 라이브러리 클래스를 찾을 수 없는 경우 무시
                    Log.w(TAG, "PDF library not found - this is expected and OK")
                    // After these two errors the constructor is tried exactly once more. A second
                    // throw gives null, which is reported below as an initialisation failure.
                    runCatching { BixolonLabelPrinter(context) }.getOrNull()
                } catch (e: ExceptionInInitializerError) {
                    // 초기화 오류도 무시
                    Log.w(TAG, "PDF library initialization error - this is expected and OK")
                    runCatching { BixolonLabelPrinter(context) }.getOrNull()
                }
            } else {
                // 백그라운드 스레드인 경우 UI 스레드에서 생성
                var tempPrinter: BixolonLabelPrinter? = null
                // Off the main thread, construction is posted to the main looper while this thread
                // blocks on the latch.
                val latch = java.util.concurrent.CountDownLatch(1)

                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    try {
                        // tempPrinter is written by the main-thread task and read on the waiting
                        // thread after latch.await.
                        tempPrinter = BixolonLabelPrinter(context)
                    } catch (e: NoClassDefFoundError) {
                        // PDF 라이브러리 클래스를 찾을 수 없는 경우 무시
                        Log.w(TAG, "PDF library not found - this is expected and OK")
                        tempPrinter = runCatching { BixolonLabelPrinter(context) }.getOrNull()
                    } catch (e: ExceptionInInitializerError) {
                        // 초기화 오류도 무시
                        Log.w(TAG, "PDF library initialization error - this is expected and OK")
                        tempPrinter = runCatching { BixolonLabelPrinter(context) }.getOrNull()
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to create BixolonLabelPrinter", e)
                    } finally {
                        // countDown sits in finally, so the waiting thread is released even when
                        // construction fails and does not sit out the full 3 s.
                        latch.countDown()
                    }
                }

                // 생성 완료 대기 (최대 3초)
                latch.await(3, java.util.concurrent.TimeUnit.SECONDS)
                // await gives up after 3 s; tempPrinter is then null if the task has not run yet,
                // and the null check below reports an initialisation failure.
                tempPrinter
            }

            // A null here covers a failed retry in the catch blocks, an exception in the posted
            // task and the 3 s timeout.
            if (printer == null) {
                isConnected = false
                Log.e(TAG, "BixolonLabelPrinter 인스턴스 생성 실패")
                connectionCallback?.onConnectionFailed("프린터 초기화 실패")
                return
            }

            Log.d(TAG, "BixolonLabelPrinter 인스턴스 생성 완료")

            // USB를 통해 프린터 연결 시도
            Log.d(TAG, "USB 연결 시도 중...")

            // BixolonLabelPrinter.connect()는 String을 반환
            // "SLP-" 모델명이나 "SUCCESS"가 반환되면 성공
            val connectResult = printer?.connect(device)
            Log.d(TAG, "connect() 메서드 반환값: $connectResult")

            // 연결 성공 여부 판단: 모델명이 반환되면 성공
            isConnected = when {
                // Branches are tried top to bottom, so success keywords win. A result containing
                // both "SLP-" and "error" counts as connected, while "Connection failed" gives
                // false. A non-empty string that matches none of the keywords falls back to the
                // SDK's isConnected().
                connectResult == null -> false
                connectResult.isEmpty() -> false
                // "SLP-" 모델명이 반환되면 성공
                connectResult.contains("SLP-", ignoreCase = true) -> true
                connectResult.contains("SUCCESS", ignoreCase = true) -> true
                // 실패를 나타내는 키워드 확인
                connectResult.contains("failed", ignoreCase = true) -> false
                connectResult.contains("error", ignoreCase = true) -> false
                connectResult.contains("permission", ignoreCase = true) -> false
                // 그 외의 경우 isConnected() 메서드로 재확인
                else -> {
                    Log.d(TAG, "알 수 없는 연결 결과: $connectResult - 모델명일 가능성 확인")
                    // SDK의 isConnected() 메서드로 실제 연결 상태 확인
                    try {
                        printer?.isConnected() == true
                    } catch (e: Exception) {
                        Log.w(TAG, "isConnected() 확인 중 오류", e)
                        false
                    }
                }
            }

            // Only success records usbDevice, which the DETACHED branch and reconnectPrinter
            // depend on.
            if (isConnected) {
                usbDevice = device
                Log.d(TAG, "USB 프린터 연결 성공: ${device.productName} (결과: $connectResult)")
                connectionCallback?.onConnected()
            } else {
                Log.e(TAG, "USB 프린터 연결 실패: $connectResult")
                // 연결 실패 시 printer 정리
                try {
                    // The instance is disconnected and dropped, so the print methods then fail
                    // their printer == null check.
                    printer?.disconnect()
                } catch (e: Exception) {
                    Log.w(TAG, "프린터 disconnect 중 오류", e)
                }
                printer = null
                connectionCallback?.onConnectionFailed("USB 프린터 연결 실패: $connectResult")
            }
        } catch (e: Exception) {
            // Exceptions from connect() land here; printer is disconnected and nulled so no
            // half-open instance stays behind.
            Log.e(TAG, "USB 연결 중 예외 발생", e)
            isConnected = false
            // 예외 발생 시 printer 정리
            try {
                printer?.disconnect()
                printer = null
            } catch (ex: Exception) {
                Log.w(TAG, "프린터 정리 중 오류", ex)
            }
            connectionCallback?.onConnectionFailed("USB 연결 오류: ${e.message}")
        }
    }

    /**
     * 프린터 연결 해제
     */
    fun disconnect() {
        // printer stays referenced here; release() nulls it, and connectToDevice disposes it
        // before creating a new one. onDisconnected(device) is sent only for a Bluetooth link,
        // while the DETACHED branch sends the parameterless overload itself.
        try {
            printer?.disconnect()
            usbDevice = null
            isConnected = false
            Log.d(TAG, "USB 연결 해제됨")
            bluetoothDevice?.let { device ->
                bluetoothDevice = null
                connectionCallback?.onDisconnected(device)
            }
        } catch (e: Exception) {
            Log.e(TAG, "USB 연결 해제 중 오류", e)
        }
    }

    /**
     * Returns the cached flag only, without asking the printer, unlike ensureConnected and
     * healthCheck.
     */
    fun isConnected(): Boolean = isConnected

    /**
     * 페어링된 BIXOLON 블루투스 프린터 중 첫 번째(주소가 BIXOLON 접두어로 시작, commonlib
     * XBluetoothSearcher의 필터와 같음)에 연결한다. 그런 프린터가 없으면 false. 연결 결과는
     * connectionCallback의 블루투스 콜백으로 알린다.
     */
    @SuppressLint("MissingPermission")
    suspend fun connectToDefaultPrinter(): Boolean {
        // With no Bluetooth service or adapter, this is null and the method returns false.
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        // Takes the first bonded device whose address starts with one of the two listed prefixes;
        // only paired devices are considered, and no discovery is started.
        val device = adapter?.bondedDevices?.firstOrNull { bonded ->
            listOf("74:F0:7D", "40:19:20").any { bonded.address.startsWith(it) }
        } ?: return false

        // A fresh instance is used, so the current printer stays untouched until the Bluetooth
        // connect succeeds.
        val labelPrinter = BixolonLabelPrinter(context)
        // Connecting by address blocks, so it runs on Dispatchers.IO. The returned string is only
        // logged, and success is read from the instance's isConnected.
        val connectResult = withContext(Dispatchers.IO) { labelPrinter.connect(device.address) }
        Log.d(TAG, "블루투스 connect() 반환값: $connectResult")
        if (labelPrinter.isConnected) {
            try {
                printer?.disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "기존 프린터 정리 중 오류", e)
            }
            // Switching to Bluetooth forgets the USB device, so a later DETACHED broadcast or
            // reconnectPrinter has nothing to act on.
            usbDevice = null
            printer = labelPrinter
            bluetoothDevice = device
            isConnected = true
            connectionCallback?.onConnected(device)
        } else {
            connectionCallback?.onConnectionFailed(device, "블루투스 프린터 연결 실패: $connectResult")
        }
        // true means a matching paired device was found, whether or not the connect succeeded; the
        // outcome goes to the callback.
        return true
    }

    /** 라벨 레이아웃으로 비트맵 인쇄: STANDARD는 이미지를 레이블 전체에 채운다 (printBitmap) */
    suspend fun printImageLabel(bitmap: Bitmap, layout: LabelLayout): Boolean = when (layout.style) {
        // The when is an expression and must cover every LabelStyle value, so each new style needs
        // its own branch here.
        LabelStyle.STANDARD -> printBitmap(bitmap)
    }

    /**
     * 연결 테스트 - 테스트 패턴 출력
     */
    suspend fun testConnection(): Boolean {
        // Delegates to printTestText, which repeats the same connected check.
        return try {
            if (!isConnected || printer == null) {
                Log.e(TAG, "프린터가 연결되지 않음")
                return false
            }

            // 테스트 패턴 출력
            val result = printTestText()
            result
        } catch (e: Exception) {
            Log.e(TAG, "연결 테스트 실패", e)
            false
        }
    }

    /**
     * 비트맵 이미지 인쇄
     */
    suspend fun printBitmap(bitmap: Bitmap): Boolean {
        // Returns before any scaling or SDK call when either the flag or the instance is missing.
        if (!isConnected || printer == null) {
            Log.e(TAG, "프린터가 연결되지 않음")
            return false
        }

        // The image is stretched to exactly 940 × 1200 dots whatever its ratio. A 470 × 600 bitmap
        // doubles on both axes, while a 940 × 600 one is stretched only vertically. The last
        // createScaledBitmap argument turns on filtering.
        return try {
            // BixolonLabelPrinter로 비트맵 인쇄
            // 비트맵 크기를 레이블 크기로 조정
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, LABEL_WIDTH, LABEL_HEIGHT, true)

            // x 좌표 0, y 좌표 0으로 시작하여 전체 레이블에 채움
            val result = printer?.drawBitmap(scaledBitmap, 0, 0, LABEL_WIDTH, LABEL_HEIGHT, true)

            // drawBitmap returns 0 on success (as in UnifiedPrinterManager). Only then is print
            // issued, otherwise nothing is sent.
            if (result == 0) {
                // 인쇄 실행
                printer?.print(1, 1)
                Log.d(TAG, "비트맵 인쇄 완료")
                // The return value of print is not checked; success means drawBitmap returned 0
                // and print did not throw.
                true
            } else {
                Log.e(TAG, "비트맵 그리기 실패: $result")
                false
            }
        } catch (e: Exception) {
            // Any scaling or SDK exception becomes false instead of propagating.
            Log.e(TAG, "비트맵 인쇄 실패", e)
            false
        }
    }

    /**
     * 테스트 패턴 출력
     */
    suspend fun printTestText(): Boolean {
        if (!isConnected || printer == null) {
            Log.e(TAG, "프린터가 연결되지 않음")
            return false
        }

        return try {
            // A 200 × 200 white bitmap with a black 100 × 100 square from (50, 50) to (150, 150),
            // drawn on the label at offset (10, 10).
            val testBitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(testBitmap)

            // 간단한 테스트 패턴 그리기
            val paint = android.graphics.Paint().apply {
                color = android.graphics.Color.BLACK
                style = android.graphics.Paint.Style.FILL
            }

            // 흰색 배경
            canvas.drawColor(android.graphics.Color.WHITE)

            // 검은색 사각형
            canvas.drawRect(50f, 50f, 150f, 150f, paint)

            val result = printer?.drawBitmap(testBitmap, 10, 10, 200, 200, true)
            // The bitmap is recycled right after drawBitmap returns and before print is sent.
            testBitmap.recycle()

            // Same rule as printBitmap: 0 from drawBitmap means the image was accepted.
            if (result == 0) {
                printer?.print(1, 1)
                Log.d(TAG, "테스트 패턴 인쇄 완료")
                true
            } else {
                Log.e(TAG, "테스트 패턴 그리기 실패: $result")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "테스트 패턴 인쇄 실패", e)
            false
        }
    }

    /**
     * USB 디바이스 정보 저장
     */
    private fun saveUsbDeviceInfo(device: UsbDevice) {
        // Every path that connects with an existing permission writes here. hasSavedDevice,
        // checkSavedPermissionAndConnect, findAndConnectPrinter and clearSavedPermission use the
        // same file and keys. apply() writes to disk later, but a read right after already sees
        // the new values.
        val prefs = context.getSharedPreferences("usb_permissions", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString("bixolon_device_name", device.deviceName)
            putInt("bixolon_vendor_id", device.vendorId)
            putInt("bixolon_product_id", device.productId)
            // The permission_granted and permission_time keys are only written and removed here;
            // nothing in this class reads them.
            putBoolean("bixolon_permission_granted", true)
            putLong("bixolon_permission_time", System.currentTimeMillis())
            apply()
        }
        Log.d(TAG, "USB 디바이스 정보 저장 완료: ${device.deviceName}")
    }

    /**
     * True when a Bixolon device is saved. Without one, checkSavedPermissionAndConnect searches
     * by itself instead of using saved info.
     */
    fun hasSavedDevice(): Boolean {
        // Requires both a stored name and a vendor id equal to VENDOR_ID; the -1 default makes a
        // missing id fail the check.
        val prefs = context.getSharedPreferences("usb_permissions", Context.MODE_PRIVATE)
        return prefs.getString("bixolon_device_name", null) != null &&
            prefs.getInt("bixolon_vendor_id", -1) == VENDOR_ID
    }

    /**
     * 저장된 USB 권한 확인 및 연결 시도
     */
    fun checkSavedPermissionAndConnect(): Boolean {
        // Returns true only when connectToDevice was called with a permitted device, not when that
        // connect succeeded; ensureConnected checks the printer afterwards. When a device is
        // saved, no permission dialog is opened.
        val prefs = context.getSharedPreferences("usb_permissions", Context.MODE_PRIVATE)
        val savedDeviceName = prefs.getString("bixolon_device_name", null)
        val savedVendorId = prefs.getInt("bixolon_vendor_id", -1)

        if (savedDeviceName != null && savedVendorId == VENDOR_ID) {
            Log.d(TAG, "저장된 USB 디바이스 정보 발견: $savedDeviceName")

            // 연결된 디바이스 목록에서 해당 디바이스 찾기
            val deviceList = usbManager.deviceList
            // Matches the saved device path first, then falls back to any VENDOR_ID device,
            // because the path can differ after replugging.
            var device = deviceList.values.firstOrNull { usbDevice ->
                usbDevice.deviceName == savedDeviceName && usbDevice.vendorId == savedVendorId
            }

            if (device == null) {
                // 디바이스를 찾지 못한 경우 - BIXOLON 디바이스로 다시 검색
                Log.d(TAG, "저장된 경로에서 디바이스를 찾지 못함 - VendorId로 재검색")
                device = deviceList.values.firstOrNull { it.vendorId == VENDOR_ID }
                // A device found by vendor id replaces the saved path and ids.
                if (device != null) {
                    Log.d(TAG, "BIXOLON 디바이스 발견 (경로 변경됨): ${device.deviceName}")
                    // 새 정보로 다시 저장
                    saveUsbDeviceInfo(device)
                }
            }

            if (device != null && usbManager.hasPermission(device)) {
                Log.d(TAG, "USB 디바이스에 대한 권한 유효 - 자동 연결")
                connectToDevice(device)
                return true
            } else if (device != null) {
                // A device without permission gives false without asking for it.
                Log.d(TAG, "USB 디바이스 권한 없음 - 화면이 꺼진 상태에서는 권한 요청 불가")
                return false
            } else {
                Log.d(TAG, "BIXOLON 디바이스를 찾을 수 없음 - USB 연결 확인 필요")
                return false
            }
        }

        Log.d(TAG, "저장된 USB 권한 정보 없음 - 새 디바이스 검색")
        // With nothing saved, this falls through to a screen-on search, which may show a
        // permission dialog, and still returns false.
        findAndConnectPrinter()
        return false
    }

    /**
     * 저장된 USB 권한 정보 삭제
     */
    fun clearSavedPermission() {
        // Removes every key saveUsbDeviceInfo writes, so hasSavedDevice turns false.
        val prefs = context.getSharedPreferences("usb_permissions", Context.MODE_PRIVATE)
        prefs.edit().apply {
            remove("bixolon_device_name")
            remove("bixolon_vendor_id")
            remove("bixolon_product_id")
            remove("bixolon_permission_granted")
            remove("bixolon_permission_time")
            apply()
        }
        Log.d(TAG, "USB 권한 정보 삭제 완료")
    }

    /**
     * USB 프린터 연결 확인 및 재연결 시도
     */
    suspend fun ensureConnected(): Boolean {
        // A connection counts only when the flag, the instance and the SDK's own isConnected all
        // agree. The method suspends 1 s after an auto-connect and 2 s before the final check
        // instead of blocking.
        Log.d(TAG, "USB 연결 상태 확인 중...")

        // 이미 연결되어 있고 정상 작동 중이면 스킵
        if (isConnected && printer != null && printer?.isConnected == true) {
            Log.d(TAG, "USB 프린터가 이미 연결되어 있음")
            return true
        }

        Log.d(TAG, "USB 프린터 재연결 시도...")

        // 저장된 권한으로 자동 연결 시도
        val hasSavedInfo = hasSavedDevice()
        // hasSavedInfo is taken first, because checkSavedPermissionAndConnect already runs
        // findAndConnectPrinter when nothing is saved; the later block searches only in the other
        // case.
        val autoConnected = checkSavedPermissionAndConnect()

        if (autoConnected) {
            delay(1000)  // 연결 안정화 대기
            // After the 1000 ms pause, the SDK's own isConnected is checked, not only the cached
            // flag.
            if (printer != null && printer?.isConnected == true) {
                Log.d(TAG, "저장된 권한으로 재연결 성공")
                return true
            }
        }

        // 일반 검색 및 연결 시도 (저장 정보가 없으면 위에서 이미 검색함)
        if (hasSavedInfo) {
            Log.d(TAG, "일반 USB 연결 시도...")
            // This search may show a permission dialog, or connect at once when permission is
            // already held.
            findAndConnectPrinter()
        }

        // 연결 대기
        delay(2000)

        // Read after the 2000 ms pause, so a connect that usbReceiver posts 500 ms after a
        // permission grant within that window is counted.
        val finalConnected = isConnected && printer != null && printer?.isConnected == true
        if (finalConnected) {
            Log.d(TAG, "USB 프린터 연결 성공")
        } else {
            Log.e(TAG, "USB 프린터 연결 실패 - 화면을 켜고 수동으로 연결이 필요할 수 있습니다")
        }

        return finalConnected
    }

    /**
     * 주기적 헬스체크용 - 프린터 상태 확인
     */
    fun healthCheck(): Boolean {
        // Without the flag, it returns false without querying; with the flag set but printer null,
        // status is null and the result is false.
        if (!isConnected) return false

        return try {
            // BixolonLabelPrinter의 getStatus() 메서드 사용
            val status = printer?.getStatus(false)
            // Any non-empty status string counts as healthy, since its content is not parsed. Only
            // an exception clears isConnected.
            status != null && status.isNotEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "헬스체크 실패", e)
            isConnected = false
            false
        }
    }

    /**
     * 마지막으로 연결된 USB 디바이스로 프린터 재연결 시도
     */
    @Throws(InterruptedException::class)
    fun reconnectPrinter(): Boolean {
        // Blocks the calling thread for 500 ms, then reads the outcome of the synchronous
        // connectToDevice call.
        Log.d(TAG, "프린터 재연결 시작...")

        // 저장된 디바이스 정보로 재연결 시도
        val currentDevice = usbDevice
        if (currentDevice == null) {
            // usbDevice is cleared by disconnect and by a Bluetooth connect, so this works only
            // while the last successful USB connect is still recorded.
            Log.e(TAG, "재연결 실패: USB 디바이스 정보 없음")
            return false
        }

        // 기존 프린터 인스턴스 안전하게 정리
        try {
            // If disconnect throws, printer stays set, and connectToDevice disposes of it again.
            printer?.disconnect()
            printer = null
            Log.d(TAG, "기존 프린터 인스턴스 정리 완료")
        } catch (e: Exception) {
            Log.w(TAG, "프린터 인스턴스 정리 중 오류", e)
        }

        // 짧은 대기
        Thread.sleep(500)

        // 재연결 시도
        connectToDevice(currentDevice)

        // connectToDevice has already returned here, so the state can be read directly; both the
        // flag and the SDK must report a connection.
        val reconnected = isConnected && printer?.isConnected == true
        Log.d(TAG, "프린터 재연결 결과: $reconnected")
        return reconnected
    }

    /**
     * Order: disconnect first so the SDK link closes, then unregister, then drop the instance so
     * later print calls fail their null check.
     */
    fun release() {
        disconnect()
        unregisterReceiver()
        printer = null
    }
}
