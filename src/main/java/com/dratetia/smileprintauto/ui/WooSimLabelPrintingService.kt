package com.dratetia.smileprintauto.ui

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import com.dratetia.smileprintauto.printer.BixolonPrinterManager
import com.dratetia.smileprintauto.printer.BixolonUSBManager

/**
 * BIXOLON USB 라벨 프린터 연결 (설정 화면의 연결 테스트): printer/BixolonPrinterManager 위에서 동작.
 */
class WooSimLabelPrintingService(
    private val context: Context,
    callback: BixolonUSBManager.ConnectionCallback? = null
) {
    // 연결 결과는 callback(설정 카드의 BixolonConnectionCallback)으로도 알린다
    private val manager = BixolonPrinterManager(context).apply {
        if (callback != null) connectionCallback = object : BixolonPrinterManager.ConnectionCallback {
            override fun onConnected() = callback.onConnected()
            override fun onDisconnected() = callback.onDisconnected()
            override fun onConnectionFailed(error: String) = callback.onConnectionFailed(error)
        }
    }
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /** USB 장치를 찾아 연결하고, 연결되었는지 돌려준다 (블로킹) */
    fun findAndConnectPrinter(): Boolean {
        manager.findAndConnectPrinter()
        return manager.isConnected()
    }

    fun hasUsbPermission(): Boolean = usbManager.deviceList.values.any { usbManager.hasPermission(it) }

    fun requestUsbPermission(activity: Activity, callback: (Boolean) -> Unit) {
        val device = usbManager.deviceList.values.firstOrNull() ?: return callback(false)
        val action = "${activity.packageName}.USB_PERMISSION_LABEL"
        ContextCompat.registerReceiver(activity, object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                activity.unregisterReceiver(this)
                callback(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            }
        }, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
        val flags = PendingIntent.FLAG_MUTABLE
        usbManager.requestPermission(device, PendingIntent.getBroadcast(activity, 0, Intent(action).setPackage(activity.packageName), flags))
    }
}
