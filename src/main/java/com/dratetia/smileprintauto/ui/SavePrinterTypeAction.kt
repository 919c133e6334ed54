/*
 * Saves the chosen printer type in preferences, passes it to the shared printer manager and
 * confirms it with a toast, all on the calling thread. After that it starts a server backup in the
 * given coroutine scope. A successful backup shows a second toast on the main thread. Failures of
 * the backup are only logged and never reach the user.
 */
package com.dratetia.smileprintauto.ui

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dratetia.smileprintauto.api.DeviceSettingsApi
import com.dratetia.smileprintauto.printer.UnifiedPrinterManagerSingleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SavePrinterTypeAction(
    private val sharedPrefs: SharedPreferences,
    private val context: Context,
    private val scope: CoroutineScope,
    private val selectedPrinterType: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The type string is saved as it is, even if it is not one of the three names the toast
        // knows.
        sharedPrefs.edit().putString(
            "printer_type",
            selectedPrinterType.value
        ).apply()

        // 프린터 매니저에 선택된 타입 반영
        if (selectedPrinterType.value != "SYSTEM_PRINTER") {
            // SYSTEM_PRINTER skips this block. The manager is not told about it and keeps whatever
            // type it had before.
            val printerManager =
                UnifiedPrinterManagerSingleton.getInstance(context)
            printerManager.changePrinterType(selectedPrinterType.value)
        }

        Log.d(
            "PrinterSettings",
            "Printer type changed to: ${selectedPrinterType.value}"
        )
        // An unknown type is shown as "알 수 없음" only in the toast. It is still saved and passed to
        // the manager.
        val printerName = when (selectedPrinterType.value) {
            "SYSTEM_PRINTER" -> "시스템 프린터"
            "WOOSIM" -> "WOOSIM Bluetooth"
            "BIXOLON" -> "BIXOLON USB"
            else -> "알 수 없음"
        }
        Toast.makeText(
            context,
            "프린터 설정이 저장되었습니다 ($printerName)",
            Toast.LENGTH_SHORT
        ).show()

        // Cloudflare에도 백업 저장
        scope.launch {
            // This catches exceptions thrown outside the Result, for example while creating the
            // API object or calling saveSettings.
            try {
                val api = DeviceSettingsApi(context)
                val result = api.saveSettings()
                result.onSuccess { message ->
                    Log.d("PrinterSettings", "Cloudflare 저장 성공: $message")
                    // onSuccess is inline, so the suspending withContext can run here. It moves
                    // the toast to the main thread whatever dispatcher the scope uses.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            context,
                            "✅ 설정이 서버에 백업되었습니다",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }.onFailure { error ->
                    Log.e("PrinterSettings", "Cloudflare 저장 실패", error)
                }
            } catch (e: Exception) {
                // No failure toast is shown. Both error paths end only in the log.
                Log.e("PrinterSettings", "Cloudflare API 호출 오류", e)
            }
        }
    }
}
