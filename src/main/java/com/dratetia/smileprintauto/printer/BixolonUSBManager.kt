package com.dratetia.smileprintauto.printer

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bixolon.labelprinter.BixolonLabelPrinter

/**
 * 빅솔론 USB 프린터 관리 클래스
 * - 안드로이드 네이티브 USB API 사용
 * - BixolonLabelPrinter SDK와 통합
 */
class BixolonUSBManager(private val context: Context) {
    
    companion object {
        private const val TAG = "BixolonUSBManager"
        private const val ACTION_USB_PERMISSION = "com.dratetia.smileprintauto.USB_PERMISSION"
        
        // 빅솔론 Vendor ID
        private const val BIXOLON_VENDOR_ID = 0x1504 // 5380
        
        // BixolonLabelPrinter 인스턴스를 관리하는 로컬 캐시
        @Volatile
        private var mBixolonLabelPrinter: BixolonLabelPrinter? = null
        
        /**
         * 싱글턴 인스턴스 반환
         * @param context 컨텍스트
         * @return BixolonLabelPrinter 인스턴스
         */
        @JvmStatic
        fun getInstance(context: Context): BixolonLabelPrinter? {
            // Double-checked locking. The @Volatile field lets the unlocked first read see a fully
            // built instance, and the second check inside the lock stops two threads both
            // constructing one.
            if (mBixolonLabelPrinter == null) {
                synchronized(this) {
                    if (mBixolonLabelPrinter == null) {
                        // The handler passed to the SDK is bound to the main looper.
                        val handler = Handler(Looper.getMainLooper())
                        try {
                            mBixolonLabelPrinter = BixolonLabelPrinter(
                                context.applicationContext,
                                handler,
                                null
                            )
                            Log.d(TAG, "BixolonLabelPrinter instance created successfully")
                        } catch (e: NoClassDefFoundError) {
                            // PDF 라이브러리가 없어도 로그만 남기고 정상 처리
                            Log.w(TAG, "PDF library not found - this is expected and OK")
                            mBixolonLabelPrinter = BixolonLabelPrinter(
                                context.applicationContext,
                                handler,
                                null
                            )
                            Log.d(TAG, "BixolonLabelPrinter instance created without PDF library")
                        } catch (e: ExceptionInInitializerError) {
                            // PDF 초기화 실패도 정상 처리
                            Log.w(TAG, "PDF library initialization error - this is expected and OK")
                            mBixolonLabelPrinter = BixolonLabelPrinter(
                                context.applicationContext,
                                handler,
                                null
                            )
                            Log.d(TAG, "BixolonLabelPrinter instance created despite initialization error")
                        }
                    }
                }
            }
            return mBixolonLabelPrinter
        }
        
        /**
         * 싱글턴 인스턴스 해제
         */
        @JvmStatic
        fun releaseInstance() {
            // Release uses the same lock as getInstance. The next getInstance call then builds a
            // fresh instance.
            synchronized(this) {
                mBixolonLabelPrinter?.disconnect()
                mBixolonLabelPrinter = null
            }
        }
    }
    
    /**
     * The printer instance lives in the companion object, so every BixolonUSBManager shares it. A
     * disconnect or release through one manager affects all of them.
     */
    private val usbManager: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private var device: UsbDevice? = null
    /**
     * The callback is invoked on the main thread from the receiver's own checks and the delayed
     * check, on a worker thread for early failures of a connection started by a permission reply,
     * and on the caller's thread from findAndConnectPrinter.
     */
    var callback: ConnectionCallback? = null
    private var isReceiverRegistered = false  // 리시버 등록 상태 추적
    
    // USB 권한 요청시 필요한 PendingIntent
    // 안드로이드 버전별로 적절한 플래그 사용
    private val permissionIntent: PendingIntent = run {
        // Every manager builds its PendingIntent with the same action and request code 0, so they
        // share one PendingIntent. FLAG_UPDATE_CURRENT replaces its extras instead of creating a
        // second one.
        val intent = Intent(ACTION_USB_PERMISSION)
        when {
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                // Android 14 (API 34) 이상은 MUTABLE 및 암시적 인텐트 허용 플래그 사용
                PendingIntent.getBroadcast(context, 0, intent, 
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT)
            }
            // From API 31 the mutability flag must be given. It must be MUTABLE because UsbManager
            // adds EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to this intent when it sends it.
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S -> {
                // Android 12 (API 31) 이상은 MUTABLE 명시
                PendingIntent.getBroadcast(context, 0, intent, 
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
            else -> {
                // Android 11 이하는 UPDATE_CURRENT만 사용
                PendingIntent.getBroadcast(context, 0, intent, 
                    PendingIntent.FLAG_UPDATE_CURRENT)
            }
        }
    }
    
    /**
     * 연결 콜백 인터페이스
     */
    interface ConnectionCallback {
        fun onConnected()
        fun onConnectionFailed(error: String)
        fun onDisconnected()
    }
    
    /**
     * USB 권한 요청을 위한 브로드캐스트 수신기
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            
            when (action) {
                ACTION_USB_PERMISSION -> {
                    synchronized(this) {
                        // A missing extra is treated as a denial.
                        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        
                        if (device != null) {
                            if (granted) {
                                Log.d(TAG, "USB Permission Granted")
                                Thread { connectToPrinter(device) }.start()
                            } else {
                                Log.e(TAG, "USB Permission Denied")
                                callback?.onConnectionFailed("USB Permission Denied")
                            }
                        } else if (this@BixolonUSBManager.device != null) {
                            // 인텐트에 device가 없으면 저장된 device 사용
                            if (granted) {
                                Log.d(TAG, "USB Permission Granted for stored device")
                                // The stored device is cleared only when permission is granted.
                                // After a denial it stays and is reused by the next permission
                                // reply that lacks a device.
                                val storedDevice = this@BixolonUSBManager.device!!
                                Thread { connectToPrinter(storedDevice) }.start()
                                // 사용 후 저장된 device 초기화
                                this@BixolonUSBManager.device = null
                            } else {
                                Log.e(TAG, "USB Permission Denied for stored device")
                                callback?.onConnectionFailed("USB Permission Denied")
                            }
                        } else {
                            Log.w(TAG, "No device available for USB permission response")
                        }
                    }
                }
                
                // Auto-connect runs only while the printer is not connected. With no instance yet
                // the search still runs, and connectToPrinter then reports "Printer instance or
                // device is null".
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    Log.d(TAG, "USB Device Attached")
                    // 프린터가 연결되었을 때 자동으로 검색
                    mBixolonLabelPrinter?.let { printer ->
                        if (!printer.isConnected) {
                            findAndConnectPrinter()
                        }
                    } ?: run {
                        // printer가 아직 초기화되지 않았어도 검색 시도
                        findAndConnectPrinter()
                    }
                }
                
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    if (device != null && device.vendorId != BIXOLON_VENDOR_ID) return
                    Log.d(TAG, "USB Device Detached")
                    // BixolonLabelPrinter의 disconnect 메서드 호출
                    mBixolonLabelPrinter?.disconnect()
                    // A detached Bixolon device, or an event without a device, triggers a
                    // disconnect and onDisconnected.
                    callback?.onDisconnected()
                }
            }
        }
    }
    
    init {
        // permissionIntent는 이미 선언과 동시에 초기화됨
        // 안드로이드 버전별로 처리됨
        
        // BixolonLabelPrinter 인스턴스 초기화
        try {
            // If construction throws, the shared field stays null. Search still runs, and
            // connectToPrinter reports the null instance.
            mBixolonLabelPrinter = getInstance(context)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize BixolonLabelPrinter instance", e)
            // 초기화 실패해도 프린터 검색은 가능하도록 계속 진행
        } catch (e: LinkageError) {
            Log.e(TAG, "Failed to initialize BixolonLabelPrinter instance", e)
        }
    }
    
    /**
     * USB 권한 요청을 위한 브로드캐스트 수신기 등록
     */
    fun registerReceiver() {
        if (!isReceiverRegistered) {
            Log.d(TAG, "Registering USB receiver...")
            val filter = IntentFilter().apply {
                addAction(ACTION_USB_PERMISSION)
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            }
            
            try {
                // Android 버전에 따라 적절한 플래그 사용
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    // Android 13 (API 33) 이상
                    context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    // Android 12 이하
                    context.registerReceiver(usbReceiver, filter)
                }
                isReceiverRegistered = true
                Log.d(TAG, "USB receiver registered successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Error registering USB receiver", e)
                // The flag stays false on failure, so a later call tries to register again.
                isReceiverRegistered = false
            }
        } else {
            Log.w(TAG, "USB receiver already registered - skipping")
        }
    }
    
    /**
     * 수신기 해제
     */
    fun unregisterReceiver() {
        if (isReceiverRegistered) {
            try {
                Log.d(TAG, "Unregistering USB receiver...")
                context.unregisterReceiver(usbReceiver)
                isReceiverRegistered = false
                Log.d(TAG, "USB receiver unregistered successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Error unregistering receiver", e)
                // The flag is cleared even on failure, so a later unregister call does nothing
                // instead of throwing again.
                isReceiverRegistered = false  // 실패해도 상태 업데이트
            }
        } else {
            Log.d(TAG, "USB receiver not registered - nothing to unregister")
        }
    }
    
    /**
     * 프린터 검색 및 연결
     */
    fun findAndConnectPrinter() {
        Log.d(TAG, "Starting Bixolon printer search...")
        
        val deviceList = usbManager.deviceList
        Log.d(TAG, "Found ${deviceList.size} USB devices")
        
        if (deviceList.isEmpty()) {
            Log.w(TAG, "No USB devices found")
            callback?.onConnectionFailed("No USB devices found")
            return
        }
        
        var foundBixolon = false
        
        // 첫 번째 빅솔론 디바이스만 사용
        for ((_, usbDevice) in deviceList) {
            if (usbDevice == null) continue
            
            Log.d(TAG, "USB Device: VendorId=${usbDevice.vendorId}, ProductId=${usbDevice.productId}, ProductName=${usbDevice.productName}")
            
            // Only the vendor ID is matched, so any product with vendor 0x1504 is accepted. Map
            // iteration order decides which one is "first".
            if (usbDevice.vendorId == BIXOLON_VENDOR_ID) {
                Log.d(TAG, "Found Bixolon device: ${usbDevice.productName} (VendorId: ${usbDevice.vendorId})")
                // The device is stored before the permission request, so the receiver can fall
                // back to it if the reply carries no device.
                device = usbDevice
                foundBixolon = true
                
                // USB 권한 확인 및 연결
                if (usbManager.hasPermission(usbDevice)) {
                    Log.d(TAG, "USB permission already granted, connecting...")
                    connectToPrinter(usbDevice)
                } else {
                    Log.d(TAG, "Requesting USB permission...")
                    // 권한 요청 전에 브로드캐스트 수신기 등록
                    registerReceiver()
                    usbManager.requestPermission(usbDevice, permissionIntent)
                }
                
                // 첫 번째 빅솔론 디바이스만 처리
                break
            }
        }
        
        if (!foundBixolon) {
            Log.w(TAG, "No Bixolon devices found (VendorId: ${BIXOLON_VENDOR_ID})")
            callback?.onConnectionFailed("No Bixolon devices found")
        }
    }
    
    /**
     * SDK를 사용하여 프린터에 연결
     * BixolonLabelPrinter.connect() SDK 사용
     */
    private fun connectToPrinter(usbDevice: UsbDevice?) {
        try {
            if (mBixolonLabelPrinter == null || usbDevice == null) {
                Log.e(TAG, "Printer instance or device is null")
                callback?.onConnectionFailed("Printer instance or device is null")
                return
            }
            
            Log.d(TAG, "========== Bixolon USB 연결 시작 ==========")
            Log.d(TAG, "Printer: ${usbDevice.productName}")
            Log.d(TAG, "VendorId: ${usbDevice.vendorId}, ProductId: ${usbDevice.productId}")
            
            // 이미 연결된 상태면 먼저 분리
            if (mBixolonLabelPrinter?.isConnected == true) {
                Log.d(TAG, "Printer already connected, disconnecting first...")
                mBixolonLabelPrinter?.disconnect()
                // Worst case before the delayed check is posted: 1 s here plus 1 s after each of
                // the first two failed attempts, which is about 3 s of blocking on the calling
                // thread. When reached from a permission reply, that is a worker thread.
                Thread.sleep(1000) // 1초 대기
                Log.d(TAG, "Disconnect completed, waiting before reconnect...")
            }
            
            // USB 권한 재확인
            if (!usbManager.hasPermission(usbDevice)) {
                Log.e(TAG, "USB permission lost, requesting again...")
                callback?.onConnectionFailed("USB permission lost")
                return
            }
            
            Log.d(TAG, "Before connect - isConnected: ${mBixolonLabelPrinter?.isConnected}")
            
            // BixolonLabelPrinter.connect() 호출
            // 연결 시도 (최대 3회 재시도)
            var result: String? = null
            var attempts = 0
            val maxAttempts = 3
            
            // Only a null or empty result causes another attempt. Any non-empty string ends the
            // loop even when isConnected is false. For example, "connect failed" on attempt 1
            // stops retrying and is judged later.
            while (attempts < maxAttempts && result.isNullOrEmpty()) {
                attempts++
                Log.d(TAG, "Connection attempt $attempts/$maxAttempts...")
                
                try {
                    result = mBixolonLabelPrinter?.connect(usbDevice)
                    Log.d(TAG, "connect() returned: '$result' (length: ${result?.length ?: 0})")
                    
                    // 즉시 연결 상태 확인
                    val immediateCheck = mBixolonLabelPrinter?.isConnected ?: false
                    Log.d(TAG, "Immediate isConnected() after connect: $immediateCheck")
                    
                    if (immediateCheck) {
                        Log.d(TAG, "Connection successful on attempt $attempts")
                        break
                    }
                    
                    // 연결 실패시 1초 대기 후 재시도
                    if (attempts < maxAttempts && result.isNullOrEmpty()) {
                        Log.w(TAG, "Attempt $attempts failed, waiting 1 second before retry...")
                        Thread.sleep(1000)
                    }
                    
                } catch (e: Exception) {
                    Log.e(TAG, "Error during connection attempt $attempts", e)
                    // An exception on the last attempt goes to the outer catch and becomes
                    // "Connection exception: ...". Earlier exceptions leave result unchanged and
                    // retry after 1 s.
                    if (attempts >= maxAttempts) {
                        throw e
                    }
                    Thread.sleep(1000)
                }
            }
            
            // 연결 결과 해석
            val isSuccessfulResult: Boolean = when {
                result == null -> {
                    Log.w(TAG, "connect() returned null")
                    false
                }
                result.isEmpty() -> {
                    Log.w(TAG, "connect() returned empty string")
                    // empty string이라도 실제 연결 상태를 확인
                    mBixolonLabelPrinter?.isConnected ?: false
                }
                result.contains("SLP-", ignoreCase = true) -> {
                    Log.d(TAG, "connect() returned model name: $result")
                    true
                }
                result.contains("SUCCESS", ignoreCase = true) -> {
                    Log.d(TAG, "connect() returned success message")
                    true
                }
                result.contains("failed", ignoreCase = true) -> {
                    Log.e(TAG, "connect() returned failure message: $result")
                    false
                }
                result.contains("error", ignoreCase = true) -> {
                    Log.e(TAG, "connect() returned error message: $result")
                    false
                }
                else -> {
                    Log.d(TAG, "Unknown connect result: $result, checking isConnected()")
                    // 알 수 없는 결과의 경우 실제 연결 상태 확인
                    mBixolonLabelPrinter?.isConnected ?: false
                }
            }
            
            // 연결 상태 확인을 위해 약간의 지연 후 체크
            Handler(Looper.getMainLooper()).postDelayed({
                val isConnected = mBixolonLabelPrinter?.isConnected ?: false
                
                Log.d(TAG, "========== Final Connection Status ==========")
                Log.d(TAG, "Connect result: '$result'")
                Log.d(TAG, "isSuccessfulResult: $isSuccessfulResult")
                Log.d(TAG, "finalConnected: $isConnected")
                
                // 최종 판단: isSuccessfulResult가 true거나 isConnected()가 true면 성공
                if (!isConnected && !isSuccessfulResult) {
                    Log.e(TAG, "❌ Failed to connect to Bixolon printer")
                    Log.e(TAG, "Troubleshooting:")
                    Log.e(TAG, "  1. Check if printer is powered on")
                    Log.e(TAG, "  2. Try unplugging and replugging USB cable")
                    Log.e(TAG, "  3. Check if printer firmware needs update")
                    Log.e(TAG, "  4. Verify USB cable is data-capable (not charge-only)")
                    
                    // attempts holds the number actually tried, which is between 1 and 3.
                    callback?.onConnectionFailed("Failed to establish connection after $attempts attempts")
                } else {
                    Log.d(TAG, "✅ Successfully connected to Bixolon printer")
                    callback?.onConnected()
                }
            }, 2000) // 2초 후 최종 확인
            
        } catch (e: Exception) {
            Log.e(TAG, "Exception during printer connection", e)
            callback?.onConnectionFailed("Connection exception: ${e.message}")
        }
    }
    
    /**
     * 연결 해제
     */
    fun disconnect() {
        // The receiver is unregistered as well, so attach events no longer trigger auto-connect
        // until registerReceiver is called again.
        mBixolonLabelPrinter?.disconnect()
        unregisterReceiver()
    }
    
    /**
     * 연결 상태 확인
     */
    fun isConnected(): Boolean {
        return mBixolonLabelPrinter?.isConnected ?: false
    }
    
    /**
     * BixolonLabelPrinter 인스턴스 반환
     */
    fun getPrinter(): BixolonLabelPrinter? {
        return mBixolonLabelPrinter
    }
}
