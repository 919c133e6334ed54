/*
 * Waits for a background AI caricature job and acts on its result: a successful image goes to the
 * saved Bluetooth printer, while the daily-limit and error results each show a toast. Toasts are
 * shown after switching to the main dispatcher, because this function runs off the UI thread. Any
 * exception from awaiting or printing is caught and logged, so nothing is rethrown to the caller.
 */
package com.dratetia.smileprintauto.ui.screens

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import com.dratetia.smileprintauto.ai.AIGenerationResult
import com.dratetia.smileprintauto.utils.printImageWithPrinter

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 백그라운드에서 AI 캐리커처 생성 결과를 기다려 이미지 인쇄
 */
suspend fun printAiCaricature(
    tag: String,
    deferred: Deferred<AIGenerationResult>,
    savedPrinter: BluetoothDevice?,
    context: Context,
    scaleOption: String,
    printDateTime: MutableState<Boolean>,
    overlayPrint: MutableState<Boolean>
) {
    try {
        Log.d(tag, "백그라운드: AI 생성 대기 시작")
        // Suspends until the deferred completes; if the job failed or was cancelled, await throws
        // and the catch below logs it.
        val aiResult = deferred.await()
        Log.d(tag, "백그라운드: AI 생성 결과 수신: ${aiResult::class.simpleName}")
        if (aiResult is AIGenerationResult.Success) {
            Log.d(tag, "백그라운드: AI 캐리커처 생성 완료")
            Log.d(tag, "백그라운드: AI 이미지 크기: ${aiResult.generatedBitmap.width}x${aiResult.generatedBitmap.height}")

            // 백그라운드에서 AI 이미지 인쇄
            if (savedPrinter != null) {
                val aiBitmap = aiResult.generatedBitmap
                // The switches are read once here, so the print uses their values at this moment
                // even if the UI changes them during printing.
                val printDateTimeValue = printDateTime.value
                val overlayPrintValue = overlayPrint.value
                // Title printing is forced off for the AI image, whatever the user setting is.
                val aiPrintSuccess = printImageWithPrinter(context, aiBitmap, savedPrinter, scaleOption, 3, titlePrintEnabled = false, printDateTime = printDateTimeValue, overlayPrint = overlayPrintValue)
                Log.d(tag, "백그라운드: AI 이미지 인쇄 결과: $aiPrintSuccess")

                // A failed print gets only the log line above, with no toast.
                if (aiPrintSuccess) {
                    // UI 스레드에서 알림 표시
                    Dispatchers.Main.let {
                        withContext(it) {
                            showAiPrintDoneToast(context)
                        }
                    }
                }
            } else {
                Log.e(tag, "백그라운드: 프린터가 없음 - AI 이미지 인쇄 건너뜀")
            }
        } else if (aiResult is AIGenerationResult.DailyLimitExceeded) {
            Log.d(tag, "백그라운드: 일일 사용 제한 초과")
            Dispatchers.Main.let {
                withContext(it) {
                    showDailyLimitToast(context)
                }
            }
        } else if (aiResult is AIGenerationResult.Error) {
            Log.e(tag, "백그라운드: AI 생성 실패: ${aiResult.message}")
            Dispatchers.Main.let {
                withContext(it) {
                    showAiGenerationFailedToast(context)
                }
            }
        } else {
            // Any other result subtype is only logged, and the user sees no toast.
            Log.e(tag, "백그라운드: AI 기능 비활성화 또는 오류")
        }
    } catch (e: Exception) {
        Log.e(tag, "백그라운드 AI 처리 오류", e)
    }
}
