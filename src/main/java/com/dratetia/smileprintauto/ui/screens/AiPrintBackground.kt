/*
 * Waits in the background for a pending AI generation result and turns it into a print or a user
 * notice. On success it checks the printer, tries one reinitialization if it is disconnected, and
 * prints a single copy of the generated bitmap. Each toast is shown on the main dispatcher.
 * Daily-limit and error results only show toasts, and other result types are only logged.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.dratetia.smileprintauto.ai.AIGenerationResult
import com.dratetia.smileprintauto.printer.UnifiedPrinterManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.aiPrintBackground(
    tag: String,
    aiGenerationDeferred: Deferred<AIGenerationResult>,
    unifiedPrinterManager: UnifiedPrinterManager?,
    showDarkOverlay: Boolean,
    customMessage: String,
    logoImage: Bitmap?,
    addDateTime: Boolean,
    context: Context
) {
    // Exceptions from await or printing are caught below and only logged. CancellationException is
    // an Exception, so cancellation while waiting also ends up here.
    try {
        Log.d(tag, "백그라운드: AI 생성 대기 시작")

        // AI 생성 결과 대기
        val aiResult = aiGenerationDeferred.await()
        Log.d(tag, "백그라운드: AI 생성 결과 수신: ${aiResult::class.simpleName}")

        // 결과 처리
        when (aiResult) {
            is AIGenerationResult.Success -> {
                Log.d(tag, "백그라운드: AI 캐리커처 생성 완료")
                val generatedBitmap = aiResult.generatedBitmap
                Log.d(tag, "백그라운드: AI 이미지 크기: ${generatedBitmap.width}x${generatedBitmap.height}")

                // 프린터 연결 확인 및 필요시 재연결
                var isConnected = unifiedPrinterManager?.isConnected() ?: false
                Log.d(tag, "백그라운드: 현재 프린터 연결 상태: $isConnected")

                // Reconnection is tried once: initializePrinter is called, and after a fixed 3000
                // ms delay the state is read again. An exception during this step counts as
                // disconnected.
                if (!isConnected) {
                    Log.d(tag, "백그라운드: 프린터 연결이 끊어짐 - 재연결 시도")
                    try {
                        Log.d(tag, "백그라운드: UnifiedPrinterManager initializePrinter 호출")
                        unifiedPrinterManager?.initializePrinter()
                        delay(3000) // 3초 대기
                        isConnected = unifiedPrinterManager?.isConnected() ?: false
                        Log.d(tag, "백그라운드: 재연결 후 프린터 상태: ${if (isConnected) "true" else "false"}")
                    } catch (e: Exception) {
                        Log.e(tag, "백그라운드: 프린터 재연결 실패", e)
                        isConnected = false
                    }
                }

                // If the printer is still disconnected, including when the manager is null, the AI
                // image is dropped, a toast is shown and the function returns without printing.
                if (!isConnected) {
                    Log.e(tag, "백그라운드: 프린터 재연결 실패 - AI 이미지 인쇄 건너뜀")
                    withContext(Dispatchers.Main) {
                            PrinterConnectionToast(context).run()
                    }
                    return
                } else {
                    Log.d(tag, "백그라운드: 프린터 연결 확인 - AI 이미지 인쇄 시작")

                    // The !! holds because isConnected can only be true when the manager is
                    // non-null. Title printing is off, and the overlay, message, logo and date
                    // options come from the caller.
                    val aiPrintResult = unifiedPrinterManager!!.print(
                        generatedBitmap,
                        copies = 1,
                        overlayPrint = showDarkOverlay,
                        titlePrintEnabled = false,
                        serviceName = customMessage,
                        logoImage = logoImage,
                        printDateTime = addDateTime
                    )

                    Log.d(tag, "백그라운드: AI 이미지 인쇄 결과: ${aiPrintResult.success}")
                    // The failure toast receives the whole print result rather than just the
                    // message.
                    if (aiPrintResult.success) {
                        withContext(Dispatchers.Main) { showAiPrintDoneToast(context) }
                    } else {
                        Log.e(tag, "백그라운드: AI 이미지 인쇄 실패: ${aiPrintResult.message}")
                        withContext(Dispatchers.Main) {
                            AiPrintFailedToast(context, aiPrintResult).run()
                        }
                    }
                }
            }

            is AIGenerationResult.DailyLimitExceeded -> {
                Log.d(tag, "백그라운드: 일일 사용 제한 초과")
                withContext(Dispatchers.Main) {
                    showDailyLimitToast(context)
                }
            }

            is AIGenerationResult.Error -> {
                Log.e(tag, "백그라운드: AI 생성 실패: ${aiResult.message}")
                withContext(Dispatchers.Main) {
                    showAiGenerationFailedToast(context)
                }
            }

            else -> {
                // Reached for any other AIGenerationResult subtype, and no toast is shown.
                Log.e(tag, "백그라운드: AI 기능 비활성화 또는 오류")
            }
        }
    } catch (e: Exception) {
        Log.e(tag, "백그라운드 AI 처리 오류", e)
    }
}
