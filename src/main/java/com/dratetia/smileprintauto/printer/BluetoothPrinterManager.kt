/*
 * Manages one Bluetooth printer connection for the app: it checks runtime permissions, lists
 * bonded devices or runs a name-filtered discovery, pairs, and opens an RFCOMM socket with
 * retries. A single shared instance holds the socket and the discovery state, so discovery,
 * connection and disconnect all act on the same fields. Discovery results arrive later through a
 * broadcast receiver that discoverPrinters registers and that is unregistered either by the
 * discovery-finished broadcast or by stopDiscovery. disconnect runs before every connection
 * attempt and itself stops discovery, so starting a connection ends any scan in progress.
 */
package com.dratetia.smileprintauto.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Built through getInstance, which passes the application context, so receiver registration and
 * permission checks run against that context rather than an activity.
 */
class BluetoothPrinterManager(private val context: Context) {

    companion object {
        /**
         * Volatile so a thread that skips the synchronized block still sees a fully published
         * instance.
         */
        @Volatile
        private var instance: BluetoothPrinterManager? = null

        /**
         * Double-checked locking: the first read avoids the lock once an instance exists, and the
         * second read inside the lock keeps two threads that both saw null from building two
         * managers. Once an instance exists, later context arguments are ignored.
         */
        fun getInstance(context: Context): BluetoothPrinterManager {
            return instance ?: synchronized(this) {
                instance ?: BluetoothPrinterManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Resolved on first use and null on hardware without Bluetooth, so every use goes through safe
     * calls and isBluetoothEnabled then reports false.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        BluetoothAdapter.getDefaultAdapter()
    }
    /**
     * The single open connection; replaced on each connect and set to null by disconnect or a
     * failed connectToDevice.
     */
    private var bluetoothSocket: BluetoothSocket? = null

    /**
     * Null before any connection and after disconnect, so callers must check it before writing.
     */
    fun getBluetoothSocket(): BluetoothSocket? = bluetoothSocket

    // WSP-i450용 UUID
    private val WSP_I450_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    // Woosim 표준 SPP UUID
    private val WOOSIM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    // 발견된 기기들을 추적하는 Set
    private val discoveredDevices = mutableSetOf<BluetoothDevice>()
    /**
     * Blocks a second discoverPrinters start and tells stopDiscovery whether there is a scan to
     * cancel and a receiver to unregister; cleared by the finish broadcast, stopDiscovery or a
     * failed start.
     */
    private var isDiscovering = false
    /**
     * Set by discoverPrinters before the receiver is registered and read on each matching
     * ACTION_FOUND broadcast; it is not cleared when discovery ends.
     */
    private var onDeviceFoundCallback: ((BluetoothDevice) -> Unit)? = null
    private var onDiscoveryFinishedCallback: (() -> Unit)? = null

    // Bluetooth 검색 Receiver
    private val discoveryReceiver = object : BroadcastReceiver() {
        // Runs for each broadcast matched by the filter built in discoverPrinters; only devices
        // passing the name filter reach the set and the callback.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // From API 33 the class-typed getParcelableExtra is used; older releases only
                    // have the untyped form. A missing extra gives null and the broadcast is
                    // ignored.
                    val device = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    }
                    device?.let {
                        if (isWoosimOrWSPDevice(it)) {
                            discoveredDevices.add(it)
                            onDeviceFoundCallback?.invoke(it)
                            Log.d("BluetoothPrinter", "Found printer device: ${it.name} (${it.address})")
                        }
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    isDiscovering = false
                    try {
                        // Unregisters itself so the next discoverPrinters call can register again;
                        // the catch covers stopDiscovery having already unregistered it.
                        this@BluetoothPrinterManager.context.unregisterReceiver(this)
                    } catch (e: IllegalArgumentException) {
                        // Receiver가 이미 해제된 경우
                    }
                    onDiscoveryFinishedCallback?.invoke()
                    Log.d("BluetoothPrinter", "Discovery finished. Found ${discoveredDevices.size} devices")
                }
            }
        }
    }

    /**
     * Bluetooth 권한이 있는지 확인합니다.
     */
    fun hasBluetoothPermissions(): Boolean {
        // On API 31 and above the runtime permissions are BLUETOOTH_CONNECT and BLUETOOTH_SCAN;
        // below that BLUETOOTH and BLUETOOTH_ADMIN take their place. Both of the pair must be
        // granted for true.
        val connectPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH)
        }
        val scanPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN)
        } else {
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_ADMIN)
        }
        return connectPermission == android.content.pm.PackageManager.PERMISSION_GRANTED &&
                scanPermission == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /**
     * 필요한 권한 목록을 반환합니다.
     */
    fun getRequiredPermissions(): Array<String> {
        // Both branches add ACCESS_FINE_LOCATION for the permission request, although
        // hasBluetoothPermissions does not check it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            arrayOf(
                android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
    }

    /**
     * Bluetooth 활성화 상태를 확인합니다.
     */
    fun isBluetoothEnabled(): Boolean {
        // False both when the adapter is off and when the device has no adapter.
        return bluetoothAdapter?.isEnabled == true
    }

    /**
     * 기기가 Woosim 또는 WSP-i450 프린터인지 확인합니다.
     */
    private fun isWoosimOrWSPDevice(device: BluetoothDevice): Boolean {
        // A null name becomes empty and matches nothing. The test is a substring match on the
        // upper-cased name, so a device named Woosim-01 becomes WOOSIM-01 and passes, as does any
        // name containing PRINTER or POS.
        val deviceName = device.name?.uppercase() ?: ""
        return deviceName.contains("WOOSIM") ||
                deviceName.contains("WSP") ||
                deviceName.contains("i450") ||
                deviceName.contains("450") ||
                deviceName.contains("PRINTER") ||
                deviceName.contains("POS")
    }

    /**
     * 페어링된 기기 중 Woosim/WSP 프린터를 검색합니다.
     */
    fun searchForPairedPrinters(): List<BluetoothDevice> {
        // Returns an empty list rather than throwing when permissions or the adapter are missing,
        // so callers can only tell that case from having no bonded printers by the warning log.
        if (!hasBluetoothPermissions() || !isBluetoothEnabled()) {
            Log.w("BluetoothPrinter", "Bluetooth permissions not granted or Bluetooth disabled")
            return emptyList()
        }

        val printers = mutableListOf<BluetoothDevice>()

        try {
            // bondedDevices lists only already paired devices; no radio scan happens here.
            bluetoothAdapter?.bondedDevices?.forEach { device ->
                if (isWoosimOrWSPDevice(device)) {
                    printers.add(device)
                    Log.d("BluetoothPrinter", "Found paired printer: ${device.name} (${device.address})")
                }
            }
        } catch (e: SecurityException) {
            Log.e("BluetoothPrinter", "Security exception while searching paired devices", e)
        }

        return printers
    }

    /**
     * 모든 페어링된 기기를 가져옵니다.
     */
    fun getPairedDevices(): List<BluetoothDevice> {
        if (!hasBluetoothPermissions() || !isBluetoothEnabled()) {
            Log.w("BluetoothPrinter", "Bluetooth permissions not granted or Bluetooth disabled")
            return emptyList()
        }

        return try {
            // The list holds every bonded device, not only printers.
            bluetoothAdapter?.bondedDevices?.toList() ?: emptyList()
        } catch (e: SecurityException) {
            Log.e("BluetoothPrinter", "Security exception while getting paired devices", e)
            emptyList()
        }
    }

    /**
     * Bluetooth 기기 검색을 시작합니다.
     */
    suspend fun discoverPrinters(
        onDeviceFound: (BluetoothDevice) -> Unit,
        onDiscoveryFinished: () -> Unit
    ): Boolean {
        // Returns true only when the scan started; found devices and the end of the scan are
        // reported later through the two callbacks from the broadcast receiver.
        if (!hasBluetoothPermissions() || !isBluetoothEnabled()) {
            Log.w("BluetoothPrinter", "Bluetooth permissions not granted or Bluetooth disabled")
            return false
        }

        if (isDiscovering) {
            Log.w("BluetoothPrinter", "Discovery already in progress")
            return false
        }

        return withContext(Dispatchers.IO) {
            try {
                // 콜백 설정
                onDeviceFoundCallback = onDeviceFound
                onDiscoveryFinishedCallback = onDiscoveryFinished

                // BroadcastReceiver 등록
                val filter = IntentFilter().apply {
                    addAction(BluetoothDevice.ACTION_FOUND)
                    addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                }
                // Registered before startDiscovery so no ACTION_FOUND broadcast from the new scan
                // is missed.
                context.registerReceiver(discoveryReceiver, filter)

                // 기존 검색 중단
                bluetoothAdapter?.cancelDiscovery()

                // 잠시 대기
                delay(500)

                // 검색 시작
                discoveredDevices.clear()
                // The set is cleared and the flag raised before startDiscovery, so broadcasts from
                // the new scan land in an empty set and the finish broadcast finds the flag to
                // clear.
                isDiscovering = true

                // A null adapter counts as a failed start.
                val result = bluetoothAdapter?.startDiscovery() ?: false
                if (result) {
                    Log.d("BluetoothPrinter", "Started device discovery")
                    return@withContext true
                } else {
                    Log.e("BluetoothPrinter", "Failed to start device discovery")
                    isDiscovering = false
                    return@withContext false
                }

            } catch (e: SecurityException) {
                Log.e("BluetoothPrinter", "Security exception during discovery", e)
                isDiscovering = false
                return@withContext false
            }
        }
    }

    /**
     * Bluetooth 검색을 중단합니다.
     */
    fun stopDiscovery() {
        try {
            // Does nothing unless a scan is flagged as running. When it is, the receiver is
            // unregistered here, so the finish broadcast is not received and onDiscoveryFinished
            // is not called for a scan stopped this way.
            if (isDiscovering) {
                bluetoothAdapter?.cancelDiscovery()
                isDiscovering = false

                // Receiver 해제
                try {
                    context.unregisterReceiver(discoveryReceiver)
                } catch (e: IllegalArgumentException) {
                    // Receiver가 이미 해제된 경우
                }

                Log.d("BluetoothPrinter", "Discovery stopped")
            }
        } catch (e: SecurityException) {
            Log.e("BluetoothPrinter", "Security exception while stopping discovery", e)
        }
    }

    /**
     * 기기와 연결합니다 (페어링 하지 않고 바로 연결).
     */
    suspend fun connectToDevice(device: BluetoothDevice): Boolean = withContext(Dispatchers.IO) {
        // Makes a single attempt with the service-record UUID, with no retry or fallback;
        // connectToPrinter adds those. disconnect first closes any previous socket and stops
        // discovery.
        try {
            // 기존 연결 해제
            disconnect()

            // 새 연결 생성 - WSP-i450용 UUID 사용
            bluetoothSocket = device.createRfcommSocketToServiceRecord(WSP_I450_UUID)
            // connect blocks until the link is up or throws IOException, which is why the work
            // runs on the IO dispatcher.
            bluetoothSocket?.connect()

            Log.d("BluetoothPrinter", "Connected to ${device.name}")
            return@withContext true

        } catch (e: IOException) {
            Log.e("BluetoothPrinter", "Failed to connect to ${device.name}", e)
            // The half-open socket is closed and dropped so isConnected reports false afterwards.
            bluetoothSocket?.close()
            bluetoothSocket = null
            return@withContext false
        }
    }

    /**
     * 기기를 페어링합니다.
     */
    suspend fun pairWithDevice(device: BluetoothDevice): Boolean {
        if (!hasBluetoothPermissions()) {
            Log.e("BluetoothPrinter", "Bluetooth permissions not granted")
            return false
        }

        return withContext(Dispatchers.IO) {
            try {
                Log.d("BluetoothPrinter", "Attempting to pair with ${device.name} (${device.address})")

                // 이미 페어링되어 있는지 확인
                if (device.bondState == BluetoothDevice.BOND_BONDED) {
                    Log.d("BluetoothPrinter", "Device already paired")
                    return@withContext true
                }

                // While bonding is already under way, polls once a second for up to 30 seconds:
                // BOND_BONDED gives true and BOND_NONE false. If it is still bonding after that,
                // the code falls through and calls createBond.
                if (device.bondState == BluetoothDevice.BOND_BONDING) {
                    Log.d("BluetoothPrinter", "Pairing in progress, waiting...")
                    // 페어링 진행 중이면 기다림
                    repeat(30) { // 30초 대기
                        delay(1000)
                        if (device.bondState == BluetoothDevice.BOND_BONDED) {
                            return@withContext true
                        }
                        if (device.bondState == BluetoothDevice.BOND_NONE) {
                            return@withContext false
                        }
                    }
                }

                // 새로 페어링 시작
                val pairingResult = device.createBond()
                // createBond only starts pairing; false means the request was not accepted, not
                // that pairing was refused by the printer.
                if (!pairingResult) {
                    Log.e("BluetoothPrinter", "Failed to start pairing")
                    return@withContext false
                }

                // 페어링 완료까지 대기
                repeat(30) { // 30초 대기
                    delay(1000)
                    // BOND_BONDING matches neither branch, so the loop keeps polling; with both
                    // waiting loops the call can take about 60 seconds.
                    when (device.bondState) {
                        BluetoothDevice.BOND_BONDED -> {
                            Log.d("BluetoothPrinter", "Pairing successful")
                            return@withContext true
                        }
                        BluetoothDevice.BOND_NONE -> {
                            Log.e("BluetoothPrinter", "Pairing failed")
                            return@withContext false
                        }
                    }
                }

                Log.e("BluetoothPrinter", "Pairing timeout")
                return@withContext false

            } catch (e: Exception) {
                // The broad catch also covers a SecurityException from bondState or createBond.
                Log.e("BluetoothPrinter", "Exception during pairing", e)
                return@withContext false
            }
        }
    }

    /**
     * WSP 프린터를 페어링된 기기에서 검색합니다.
     */
    fun searchForWSPPrinters(): List<BluetoothDevice> {
        // Same result as searchForPairedPrinters, with the same name filter.
        return searchForPairedPrinters()
    }

    /**
     * WSP 프린터에 연결합니다 (재시도 및 대체 연결 방식 포함).
     */
    suspend fun connectToPrinter(device: BluetoothDevice, maxRetries: Int = 3): Boolean {
        if (!hasBluetoothPermissions()) {
            Log.e("BluetoothPrinter", "Bluetooth permissions not granted")
            return false
        }

        return withContext(Dispatchers.IO) {
            var lastException: Exception? = null

            // With the default of 3, each attempt first disconnects; attempt 0 connects at once,
            // attempt 1 waits 1000 ms and attempt 2 waits 2000 ms before its service-record
            // connect. A maxRetries of zero or less skips the loop and returns false.
            repeat(maxRetries) { attempt ->
                try {
                    Log.d("BluetoothPrinter", "Connection attempt ${attempt + 1}/$maxRetries to ${device.name} (${device.address})")

                    // 기존 연결을 완전히 해제
                    disconnect()

                    // 연결 시도 전 짧은 대기
                    if (attempt > 0) {
                        delay(1000L * attempt) // 점진적으로 대기 시간 증가
                    }

                    // SDP 서비스를 통한 연결 시도
                    bluetoothSocket = device.createRfcommSocketToServiceRecord(WSP_I450_UUID)
                    bluetoothSocket?.connect()

                    // connect normally throws on failure, so the else branch only logs and the
                    // loop moves on to the next attempt.
                    if (bluetoothSocket?.isConnected == true) {
                        Log.d("BluetoothPrinter", "Successfully connected to ${device.name} on attempt ${attempt + 1}")
                        return@withContext true
                    } else {
                        Log.w("BluetoothPrinter", "Connection failed to ${device.name} on attempt ${attempt + 1}")
                    }

                } catch (e: IOException) {
                    lastException = e
                    Log.e("BluetoothPrinter", "Connection failed on attempt ${attempt + 1}: ${e.message}")

                    // 대체 방식으로 재시도
                    if (attempt < maxRetries - 1) {
                        // The alternate socket is tried only after a failure on an attempt that is
                        // not the last, so with 3 tries it follows the first and second failures
                        // but not the third.
                        try {
                            Log.d("BluetoothPrinter", "Trying alternate connection method...")

                            // 기존 소켓 정리
                            disconnect()
                            delay(500)

                            // 대체 연결 방식 시도
                            bluetoothSocket = createSocketWithFallback(device)
                            // createSocketWithFallback can return null, in which case connect is
                            // skipped and the check below fails.
                            bluetoothSocket?.connect()

                            if (bluetoothSocket?.isConnected == true) {
                                Log.d("BluetoothPrinter", "Successfully connected using alternate method")
                                return@withContext true
                            }

                        } catch (alternateException: Exception) {
                            Log.e("BluetoothPrinter", "Alternate connection method also failed: ${alternateException.message}")
                        }
                    }

                    // 연결 실패 시 소켓 정리
                    disconnect()

                } catch (securityException: SecurityException) {
                    // A SecurityException ends all remaining attempts at once, unlike an
                    // IOException.
                    Log.e("BluetoothPrinter", "Security exception during connection", securityException)
                    return@withContext false
                }
            }

            // lastException is still null here if no attempt threw an IOException, and the message
            // then shows null.
            Log.e("BluetoothPrinter", "Failed to connect after $maxRetries attempts. Last error: ${lastException?.message}")
            return@withContext false
        }
    }

    /**
     * 리플렉션 방식 소켓 생성이 실패하면 UUID 기반으로 폴백하는 소켓 생성
     */
    private fun createSocketWithFallback(device: BluetoothDevice): BluetoothSocket? {
        // The reflective call is tried first, and any exception from it reaches the
        // service-record fallback.
        return try {
            // 첫 번째: 기본 메서드 사용
            val method = device.javaClass.getMethod("createRfcommSocket", Int::class.java)
            // Calls createRfcommSocket(int) by reflection with channel 1, opening RFCOMM on a
            // fixed channel without the service-record lookup. A null result fails the cast and
            // falls back to the service-record socket below.
            method.invoke(device, 1) as BluetoothSocket
        } catch (e: Exception) {
            // Reached when the reflective lookup or call throws, such as when the method is not
            // found; the service-record socket returned here is created but not yet connected.
            try {
                // 두 번째: WSP-i450 UUID 사용
                device.createRfcommSocketToServiceRecord(WSP_I450_UUID)
            } catch (e2: IOException) {
                Log.e("BluetoothPrinter", "Fallback socket creation failed: ${e2.message}")
                // Null tells connectToPrinter there is no socket to try on this attempt.
                null
            }
        }
    }

    /**
     * 연결을 해제합니다.
     */
    fun disconnect() {
        try {
            // Also cancels any running discovery, so each connection attempt ends a scan in
            // progress.
            stopDiscovery()

            // Socket 정리
            bluetoothSocket?.let { socket ->
                if (socket.isConnected) {
                    // Streams are closed only for a connected socket; an error here is logged and
                    // socket.close still runs.
                    try {
                        // 입출력 스트림 먼저 닫기
                        socket.inputStream?.close()
                        socket.outputStream?.close()
                    } catch (e: Exception) {
                        Log.w("BluetoothPrinter", "Error closing streams: ${e.message}")
                    }
                }

                socket.close()
                Log.d("BluetoothPrinter", "Socket closed successfully")
            }
            bluetoothSocket = null
            Log.d("BluetoothPrinter", "Disconnected from printer")
        } catch (e: IOException) {
            Log.e("BluetoothPrinter", "Error closing socket", e)
        } finally {
            // Runs even when close throws, so a failed close never leaves the old socket
            // referenced.
            bluetoothSocket = null
        }
    }

    /**
     * 연결 상태를 확인합니다.
     */
    fun isConnected(): Boolean {
        // False when no socket exists.
        return bluetoothSocket?.isConnected == true
    }
}
