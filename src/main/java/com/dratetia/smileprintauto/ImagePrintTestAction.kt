/*
 * Runs a test print on the selected printer type inside a coroutine on the given scope. It keeps
 * isPrinting on for the duration and reports progress, then the result or the exception message,
 * through connectionStatus and a short toast.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dratetia.smileprintauto.printer.WSPi450Printer
import com.dratetia.smileprintauto.printer.WoosimLibPrinter
import com.dratetia.smileprintauto.printer.WoosimPrinter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ImagePrintTestAction(val coroutineScope: CoroutineScope, val woosimPrinter: WoosimPrinter, val woosimLibPrinter: WoosimLibPrinter, val wspPrinter: WSPi450Printer, val context: Context, val isPrinting: MutableState<Boolean>, val connectionStatus: MutableState<String>, val printerType: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // launch returns immediately, so invoke() does not wait for the print to finish.
        coroutineScope.launch {
            try {
                // Set first and cleared in finally, so the flag is true only while this job runs,
                // including when printing throws.
                isPrinting.value = true
                connectionStatus.value = "테스트 인쇄 중..."

                // 프린터 종류에 따라 테스트 페이지 인쇄
                val success = when (printerType.value) {
                    "WOOSIM" -> {
                        // 우심 프린터 사용
                        woosimPrinter.printTestPage()
                    }
                    "WSP" -> {
                        wspPrinter.printTestPage()
                    }
                    "WOOSIMLIB" -> {
                        // WoosimLib을 사용하는 경우
                        woosimLibPrinter.printTestPage()
                    }
                    else -> {
                        // 알 수 없는 타입은 기본적으로 WoosimLib 사용
                        woosimLibPrinter.printTestPage()
                    }
                }

                // Each printTestPage returns a Boolean, and false gives a failure status without
                // reaching the catch block.
                connectionStatus.value = if (success) "테스트 인쇄 완료" else "테스트 인쇄 실패"
                // On success the toast appends the current type in parentheses, e.g. WSP.
                Toast.makeText(
                    context,
                    if (success) "테스트 인쇄 성공 (${printerType.value})" else "테스트 인쇄 실패",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                // If e.message is null, the string template shows the literal text "null".
                connectionStatus.value = "오류: ${e.message}"
                Toast.makeText(context, "테스트 인쇄 오류: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                isPrinting.value = false
            }
        }
    }
}
