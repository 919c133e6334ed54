package com.dratetia.smileprintauto

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.printer.BluetoothPrinterManager
import com.dratetia.smileprintauto.printer.WoosimLibPrinter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Method names must match "ESC_STAR" or "COLUMN_PRINTING" exactly, including case. Returns true
 * only when the printer call succeeded; every failure path reports through onError and returns
 * false.
 */
private suspend fun printImageWithMethod(
    woosimLibPrinter: WoosimLibPrinter,
    bitmap: Bitmap,
    method: String,
    onComplete: () -> Unit,
    onError: (String) -> Unit
): Boolean {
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
                // An unknown method returns from the whole function here, so onComplete is never
                // called and the success check below is skipped. onError still fires exactly once.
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
        // A thrown exception becomes an error message and a false result rather than propagating.
        onError("인쇄 중 오류: ${e.message}")
        false
    }
}
