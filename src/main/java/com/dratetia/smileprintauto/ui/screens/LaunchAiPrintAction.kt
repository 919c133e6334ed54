/*
 * Prints the AI preview bitmap through the shared UnifiedPrinterManager instance inside a
 * coroutine on the given scope, so invoking the action returns at once. The overlay, service name,
 * logo and date-time settings are read from their states at print time, not when the action is
 * built. A successful result closes the preview dialog and shows a toast; a failure shows the
 * result message and leaves the dialog open so printing can be tried again.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dratetia.smileprintauto.printer.UnifiedPrinterManagerSingleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LaunchAiPrintAction(
    private val coroutineScope: CoroutineScope,
    private val tag: String,
    private val aiPreviewBitmapState: MutableState<Bitmap?>,
    private val context: Context,
    private val overlayPrintState: MutableState<Boolean>,
    private val serviceNameState: MutableState<String>,
    private val logoImageState: MutableState<Bitmap?>,
    private val printDateTimeState: MutableState<Boolean>,
    private val showAIPreviewDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            Log.d(tag, "===== 미리보기에서 AI 이미지 인쇄 (UnifiedPrinterManager) =====")
            val imageToPrint = aiPreviewBitmapState.value
            // With no preview bitmap nothing is printed and only the log line runs.
            if (imageToPrint != null) {
                Log.d(tag, "AI 이미지 크기: ${imageToPrint.width}x${imageToPrint.height}")
                val unifiedPrinter = UnifiedPrinterManagerSingleton.getInstance(context)
                // Initializes the printer only when it reports no connection; the print call runs
                // either way, and its result decides the outcome.
                if (!unifiedPrinter.isConnected()) {
                    Log.d(tag, "프린터가 연결되어 있지 않음 - 초기화 시도")
                    unifiedPrinter.initializePrinter()
                }
                // Remaining trailing parameters keep their defaults
                val printResult = unifiedPrinter.print(
                    imageToPrint,
                    1,
                    overlayPrintState.value,
                    false,
                    serviceNameState.value,
                    logoImageState.value,
                    printDateTimeState.value
                )
                if (printResult.success) {
                    Toast.makeText(context, "AI 캐리커처 인쇄 완료", Toast.LENGTH_SHORT).show()
                    showAIPreviewDialogState.value = false
                } else {
                    Toast.makeText(context, "인쇄 실패: ${printResult.message}", Toast.LENGTH_SHORT).show()
                }
                Log.d(tag, "인쇄 완료")
            } else {
                Log.d(tag, "인쇄 완료")
            }
        }
    }
}
