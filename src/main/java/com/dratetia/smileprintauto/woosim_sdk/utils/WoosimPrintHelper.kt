/*
 * Manages one Bluetooth printing session: it checks runtime permissions, lists bonded devices
 * whose names match, opens a socket through BluetoothPrinterManager and wraps the socket's output
 * stream in a basic printer and a high-quality printer. connectToPrinter must set isConnected
 * before printBitmap, printText or cutPaper will do anything; otherwise they call back false at
 * once on the caller's thread. Connecting, printing and cutting each launch a new coroutine on
 * Dispatchers.IO and deliver the result to the callback on the main thread. disconnect clears the
 * shared fields synchronously.
 */
package com.dratetia.smileprintauto.woosim_sdk.utils

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dratetia.smileprintauto.printer.BluetoothPrinterManager
import com.dratetia.smileprintauto.woosim_sdk.printer.WoosimHighQualityPrinter
import com.dratetia.smileprintauto.woosim_sdk.printer.WoosimPrinter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WoosimPrintHelper(private val context: Context) {
    private var printerManager: BluetoothPrinterManager? = null
    internal var woosimPrinter: WoosimPrinter? = null
    private var currentDevice: BluetoothDevice? = null
    /**
     * Becomes true only when the socket yields an output stream, and gates every print and cut
     * call.
     */
    private var isConnected = false

    companion object {
        private const val TAG = "WoosimPrintHelper"
        /**
         * Passed to requestPermissions so the Activity's onRequestPermissionsResult can recognise
         * the answer.
         */
        const val REQUEST_BLUETOOTH_PERMISSIONS = 1001
        
        /**
         * From API 31 the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions apply; older
         * releases use the legacy pair.
         */
        val REQUIRED_PERMISSIONS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
            )
        }
    }

    internal var woosimHighQualityPrinter: WoosimHighQualityPrinter? = null
    
    /**
     * Returns true only when every required permission is granted. Otherwise it asks for just the
     * missing ones and returns false straight away, because the user's answer arrives later with
     * code 1001, so the caller must check again.
     */
    fun checkBluetoothPermissions(activity: Activity): Boolean {
        val missingPermissions = REQUIRED_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        
        return if (missingPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                activity,
                missingPermissions.toTypedArray(),
                REQUEST_BLUETOOTH_PERMISSIONS
            )
            false
        } else {
            true
        }
    }

    fun isBluetoothEnabled(): Boolean {
        // getDefaultAdapter returns null on hardware without Bluetooth.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        return adapter != null && adapter.isEnabled
    }

    fun getPairedWoosimPrinters(): List<BluetoothDevice> {
        if (!isBluetoothEnabled()) return emptyList()
        
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // A device matches if its name contains either marker, ignoring case, so "wsp-x" matches;
        // a null name never matches because of the == true comparison.
        return adapter?.bondedDevices?.filter { device ->
            device.name?.contains("WOOSIM", ignoreCase = true) == true ||
            device.name?.contains("WSP", ignoreCase = true) == true
        } ?: emptyList()
    }

    fun connectToPrinter(deviceAddress: String, callback: (Boolean) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                currentDevice = adapter?.getRemoteDevice(deviceAddress)
                
                if (currentDevice != null) {
                    // Closes any earlier manager before a new socket is opened.
                    printerManager?.disconnect()
                    val manager = BluetoothPrinterManager(context)
                    val connected = manager.connectToDevice(currentDevice!!)

                    if (connected) {
                        // If the socket or its stream is null, connected can still be true while
                        // isConnected stays false.
                        manager.getBluetoothSocket()?.outputStream?.let { outputStream ->
                            woosimPrinter = WoosimPrinter().also {
                                it.setOutputStream(outputStream)
                            }
                            
                            // WoosimLib SDK를 사용하는 고품질 프린터 초기화
                            woosimHighQualityPrinter = WoosimHighQualityPrinter(
                                outputStream,
                                context,
                                80  // 80mm 용지 폭
                            )
                            
                            isConnected = true
                        }
                    }
                    
                    // The callback finishes before printerManager is assigned below, so a
                    // disconnect() made inside it reaches the previous manager, not this one.
                    withContext(Dispatchers.Main) {
                        callback(connected)
                    }
                    
                    // Kept even when the connection failed, so a later disconnect() can still
                    // close it.
                    printerManager = manager
                } else {
                    withContext(Dispatchers.Main) {
                        callback(false)
                    }
                }
            } catch (e: Exception) {
                // An invalid address makes getRemoteDevice throw IllegalArgumentException, which
                // ends here.
                Log.e(TAG, "Connection error: ${e.message}")
                withContext(Dispatchers.Main) {
                    callback(false)
                }
            }
        }
    }

    fun printBitmap(bitmap: Bitmap, useHighQuality: Boolean = true, callback: (Boolean) -> Unit) {
        if (!isConnected) {
            callback(false)
            return
        }
        
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The high-quality path runs only when it is requested and was set up at connect
                // time; otherwise the ESC/POS printer is used.
                val success = if (useHighQuality && woosimHighQualityPrinter != null) {
                    // WoosimLib SDK를 사용한 고품질 인쇄
                    Log.d(TAG, "Using WoosimLib SDK for high quality printing")
                    // Comparing with true turns a null printer into false.
                    woosimHighQualityPrinter?.printHighQualityBMP(bitmap) == true
                } else if (woosimPrinter != null) {
                    // ESC/POS를 사용한 기본 인쇄 (대체 방법)
                    Log.d(TAG, "Using ESC/POS for basic printing")
                    woosimPrinter?.printImage(bitmap)
                    woosimPrinter?.printText("\n\n\n")  // 여백 추가
                    // On this path, success means only that no exception was thrown.
                    true
                } else {
                    false
                }
                
                withContext(Dispatchers.Main) {
                    callback(success)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Print error: ${e.message}")
                withContext(Dispatchers.Main) {
                    callback(false)
                }
            }
        }
    }

    /**
     * Prints the text and then three line feeds. The callback reports true whenever neither write
     * throws.
     */
    fun printText(text: String, callback: (Boolean) -> Unit) {
        if (!isConnected || woosimPrinter == null) {
            callback(false)
            return
        }
        
        CoroutineScope(Dispatchers.IO).launch {
            try {
                woosimPrinter?.printText(text)
                woosimPrinter?.printText("\n\n\n")  // 여백 추가
                
                withContext(Dispatchers.Main) {
                    callback(true)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Print error: ${e.message}")
                withContext(Dispatchers.Main) {
                    callback(false)
                }
            }
        }
    }

    fun cutPaper(callback: (Boolean) -> Unit) {
        if (!isConnected || woosimPrinter == null) {
            callback(false)
            return
        }
        
        CoroutineScope(Dispatchers.IO).launch {
            try {
                woosimPrinter?.cutPaper()
                
                withContext(Dispatchers.Main) {
                    callback(true)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Cut error: ${e.message}")
                withContext(Dispatchers.Main) {
                    callback(false)
                }
            }
        }
    }

    /**
     * Runs on the caller's thread. printerManager is not cleared, so calling this again calls its
     * disconnect again.
     */
    fun disconnect() {
        try {
            // If this throws, the lines below are skipped and the old printers and isConnected
            // stay set.
            printerManager?.disconnect()
            woosimPrinter = null
            woosimHighQualityPrinter = null  // WoosimLib SDK 프린터도 해제
            currentDevice = null
            isConnected = false
        } catch (e: Exception) {
            Log.e(TAG, "Disconnect error: ${e.message}")
        }
    }

    fun getCurrentDevice(): BluetoothDevice? = currentDevice

    fun isConnected(): Boolean = isConnected
}
