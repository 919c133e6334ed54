/*
 * Handles a print button press: picks the image to show and print, switches the screen to it at
 * once, and hands the rest of the work to printCapturedImage in a coroutine. The class is itself a
 * no-argument function, so an instance can be passed directly as a click callback. All screen
 * state arrives as shared MutableState holders that both this handler and printCapturedImage read
 * and write. isPrinting is set here and passed on, and it blocks further presses until it is
 * cleared.
 */
package com.dratetia.smileprintauto.ui.screens

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PrintButtonAction(
    val context: Context,
    val coroutineScope: CoroutineScope,
    val isPrinting: MutableState<Boolean>,
    val isAIGenerated: MutableState<Boolean>,
    val progressiveImageBitmap: MutableState<Bitmap?>,
    val capturedImage: MutableState<Bitmap?>,
    val showProgressiveImage: MutableState<Boolean>,
    val isAIGenerating: MutableState<Boolean>,
    val tag: String,
    val sharedPrefs: SharedPreferences,
    val aiSettings: MutableState<AISettings>,
    val aiManager: AIManager,
    val connectedPrinter: MutableState<BluetoothDevice?>,
    val serviceName: MutableState<String>,
    val logoImage: MutableState<Bitmap?>,
    val printDateTime: MutableState<Boolean>,
    val overlayPrint: MutableState<Boolean>,
    val titlePrintEnabled: MutableState<Boolean>,
    val aiPreviewBitmap: MutableState<Bitmap?>,
    val showAIPreviewDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A press while isPrinting is true does nothing and shows no message.
        if (isPrinting.value) return

        // An AI image already on screen takes priority over the raw photo; for example,
        // isAIGenerated true with progressiveImageBitmap null falls back to capturedImage.
        val imageToPrint = if (isAIGenerated.value && progressiveImageBitmap.value != null) {
            progressiveImageBitmap.value!!
        } else {
            capturedImage.value
        }
        // Both sources can be empty, for example before any capture; the press then only shows a
        // toast and leaves isPrinting false.
        if (imageToPrint == null) {
            Toast.makeText(context, "인쇄할 이미지가 없습니다", Toast.LENGTH_SHORT).show()
            return
        }

        // Set before launching, so a quick second tap is rejected by the check at the top.
        isPrinting.value = true
        // 즉시 화면 변경
        showProgressiveImage.value = true
        progressiveImageBitmap.value = imageToPrint
        // Clears the generating indicator before the background work starts.
        isAIGenerating.value = false

        // 백그라운드에서 AI 생성 및 출력 처리
        coroutineScope.launch {
            // Runs in the caller's scope, so the job is cancelled along with that scope, and the
            // handler itself returns without waiting.
            printCapturedImage(
                tag = tag,
                context = context,
                sharedPrefs = sharedPrefs,
                aiSettings = aiSettings,
                isAIGenerated = isAIGenerated,
                capturedImage = capturedImage,
                aiManager = aiManager,
                isAIGenerating = isAIGenerating,
                progressiveImageBitmap = progressiveImageBitmap,
                connectedPrinter = connectedPrinter,
                serviceName = serviceName,
                logoImage = logoImage,
                printDateTime = printDateTime,
                overlayPrint = overlayPrint,
                isPrinting = isPrinting,
                showProgressiveImage = showProgressiveImage,
                titlePrintEnabled = titlePrintEnabled,
                coroutineScope = coroutineScope,
                aiPreviewBitmap = aiPreviewBitmap,
                showAIPreviewDialog = showAIPreviewDialog
            )
        }
    }
}
