/*
 * Prints a captured photo and, when AI is enabled, an AI caricature made from it, steering the
 * screen through shared Compose MutableState flags. Generation is started on the IO dispatcher
 * before anything prints, so it runs while the original is printing. A stored AI image takes a
 * reprint shortcut. Otherwise the original prints, and the function either finishes early when
 * there is no generation job or handles the AI result. With preview on it waits for the result and
 * hands it to the preview dialog state; with preview off it hands the job to a background
 * coroutine and returns after a short pause.
 */
package com.dratetia.smileprintauto.ui.screens

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dratetia.smileprintauto.ai.AIGenerationResult
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings
import com.dratetia.smileprintauto.utils.printImageWithPrinter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 원본 이미지 인쇄, AI 이미지 생성/인쇄, 미리보기 처리
 */
suspend fun CoroutineScope.printCapturedImage(
    tag: String,
    context: Context,
    sharedPrefs: SharedPreferences,
    aiSettings: MutableState<AISettings>,
    isAIGenerated: MutableState<Boolean>,
    capturedImage: MutableState<Bitmap?>,
    aiManager: AIManager,
    isAIGenerating: MutableState<Boolean>,
    progressiveImageBitmap: MutableState<Bitmap?>,
    connectedPrinter: MutableState<BluetoothDevice?>,
    serviceName: MutableState<String>,
    logoImage: MutableState<Bitmap?>,
    printDateTime: MutableState<Boolean>,
    overlayPrint: MutableState<Boolean>,
    isPrinting: MutableState<Boolean>,
    showProgressiveImage: MutableState<Boolean>,
    titlePrintEnabled: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    aiPreviewBitmap: MutableState<Bitmap?>,
    showAIPreviewDialog: MutableState<Boolean>
) {
    // 원본 이미지 인쇄 여부
    val skipOriginalPrint = aiSettings.value.skipOriginalPrint

    // AI 기능이 켜져있고, 현재 이미지가 AI 생성 이미지가 아닌 경우에만 AI 생성 시작
    val aiDeferred = if (!isAIGenerated.value && aiSettings.value.enabled && capturedImage.value != null) {
        // The async job is a child of the receiver scope, not of the coroutineScope parameter, and
        // begins immediately. It overlaps the original print below.
        async(Dispatchers.IO) {
            generateAiCaricature(tag, aiManager, isAIGenerating, aiSettings, capturedImage)
        }
    } else {
        // A null job drives two later choices: the original print's feed lines, and the early exit
        // when there is nothing to await.
        null
    }

    // =============================
    // AI 이미지가 이미 생성된 경우 (재인쇄)
    // =============================
    if (isAIGenerated.value && progressiveImageBitmap.value != null) {
        Log.d(tag, "===== AI 이미지가 이미 생성됨 - AI 이미지 인쇄 =====")
        Log.d(tag, "AI 이미지 크기: ${progressiveImageBitmap.value!!.width}x${progressiveImageBitmap.value!!.height}")

        // Reprint path. It prints the stored AI image without a title and with QR size 3. With
        // no connected printer it prints nothing and reports failure.
        val aiPrintSuccess = connectedPrinter.value?.let { printer -> printImageWithPrinter(
            context = context,
            bitmap = progressiveImageBitmap.value!!,
            printer = printer,
            scaleOption = sharedPrefs.getString("print_scale_option", "width") ?: "width",
            feedLines = 3,
            titlePrintEnabled = false,
            serviceName = serviceName.value,
            logoImage = logoImage.value,
            printDateTime = printDateTime.value,
            overlayPrint = overlayPrint.value
        ) } ?: false

        Log.d(tag, "AI 이미지 인쇄 결과: $aiPrintSuccess")

        // A failed print shows no toast and is only logged.
        if (aiPrintSuccess) {
            Toast.makeText(context, "AI 캐리커처 인쇄 완료", Toast.LENGTH_SHORT).show()
        }

        // The 2-second pause keeps the printing state shown before the flags reset. The return
        // then skips the original-print and AI steps.
        delay(2000)
        isPrinting.value = false
        showProgressiveImage.value = false
        return
    }

    // =============================
    // 1단계: 원본 이미지 인쇄
    // =============================
    if (!skipOriginalPrint && !isAIGenerated.value) {
        Log.d(tag, "===== 1단계: 원본 이미지 인쇄 =====")
        Log.d(tag, "원본 이미지 크기: ${capturedImage.value!!.width}x${capturedImage.value!!.height}")

        // feedLines depends on whether a caricature will follow. For example, with AI enabled, an
        // image captured and nothing generated yet, aiDeferred is non-null, so the original gets 0
        // feed lines and the caricature follows straight on. Without AI it gets 3.
        val realPrintSuccess = connectedPrinter.value?.let { printer -> printImageWithPrinter(
            context = context,
            bitmap = capturedImage.value!!,
            printer = printer,
            scaleOption = sharedPrefs.getString("print_scale_option", "width") ?: "width",
            feedLines = if (aiDeferred != null) 0 else 3,
            titlePrintEnabled = titlePrintEnabled.value,  // 제목 인쇄 설정 적용
            serviceName = serviceName.value,
            logoImage = logoImage.value,
            printDateTime = printDateTime.value,
            overlayPrint = overlayPrint.value
        ) } ?: false

        Log.d(tag, "원본 이미지 인쇄 결과: $realPrintSuccess")

        if (realPrintSuccess) {
            Toast.makeText(context, "원본 사진 인쇄 완료", Toast.LENGTH_SHORT).show()
        }
    } else {
        // Also reached when isAIGenerated is true but progressiveImageBitmap was null, not only
        // when skipOriginalPrint is set.
        Log.d(tag, "원본 이미지 인쇄 건너뛰기 (skipOriginalPrint=true)")
    }

    // =============================
    // aiDeferred가 null인 경우 처리 (AI 비활성화 또는 이미 AI 생성됨)
    // =============================
    if (aiDeferred == null) {
        Log.d(tag, "=== aiDeferred가 null인 경우 처리 ===")
        Log.d(tag, "isAIGenerated: ${isAIGenerated.value}, AI enabled: ${aiSettings.value.enabled}")

        // aiDeferred is null in three cases: AI is disabled, the image is already AI-generated, or
        // no image was captured.
        if (!aiSettings.value.enabled) {
            // AI 기능이 비활성화된 경우
            Log.d(tag, "AI 기능 비활성화 - 원본 이미지만 인쇄")

            // 원본 인쇄를 건너뛰었는데 AI도 비활성화된 경우 에러 처리
            if (skipOriginalPrint) {
                Log.e(tag, "경고: 원본 인쇄 건너뛰기 + AI 비활성화 = 아무것도 인쇄하지 않음")
                Toast.makeText(context, "인쇄할 이미지가 없습니다", Toast.LENGTH_SHORT).show()
            }

            delay(2000)
            isPrinting.value = false
            showProgressiveImage.value = false
            return
        } else if (isAIGenerated.value) {
            // AI 이미지가 이미 생성된 경우 (재인쇄 상황)
            Log.d(tag, "AI 이미지 이미 생성됨 - 재인쇄 상황")
            // 이 경우는 위의 "AI 이미지가 이미 생성된 경우" 블록에서 처리되어야 하는데
            // 여기에 도달했다면 뭔가 문제가 있음
            if (showAIPreviewDialog.value) {
                // With the dialog open, the flags clear at once, without the 2-second pause used
                // on the other branch.
                Log.d(tag, "미리보기 다이얼로그 표시중 - 상태 유지")
                isPrinting.value = false
                showProgressiveImage.value = false
            } else {
                delay(2000)
                isPrinting.value = false
                showProgressiveImage.value = false
            }
            return
        }
        // Reached only when AI is enabled, the image is not AI-generated and capturedImage is
        // null. It returns without touching isPrinting or showProgressiveImage.
        return
    }

    // =============================
    // AI 처리 방식 결정: 미리보기 ON/OFF
    // =============================
    val currentPreviewSetting = aiSettings.value.showPreview
    Log.d(tag, "=== AI 처리 방식 결정 ===")
    Log.d(tag, "aiSettings.showPreview: $currentPreviewSetting")

    if (currentPreviewSetting) {
        // AI 처리를 대기
        val aiResult = aiDeferred.await()

        when (aiResult) {
            is AIGenerationResult.Success -> {
                progressiveImageBitmap.value = aiResult.generatedBitmap
                // Setting isAIGenerated makes the next call take the reprint branch, so it skips
                // new generation.
                isAIGenerated.value = true
                Log.d(tag, "AI 캐리커처 생성 완료")

                // 항상 미리보기 다이얼로그 표시
                Log.d(tag, "=== 미리보기 다이얼로그 표시 ===")
                aiPreviewBitmap.value = aiResult.generatedBitmap
                // Nothing is printed on this path. The caricature is only placed in the preview
                // state, and the progress flags are cleared.
                showAIPreviewDialog.value = true
                showProgressiveImage.value = false
                isPrinting.value = false
            }
            is AIGenerationResult.DailyLimitExceeded -> {
                Log.d(tag, "일일 사용 제한 초과 - Current: ${aiResult.currentUsage}, Limit: ${aiResult.dailyLimit}")
                Toast.makeText(context, "일일 사용 제한 초과 (${aiResult.currentUsage}/${aiResult.dailyLimit})", Toast.LENGTH_LONG).show()
                isPrinting.value = false
                showProgressiveImage.value = false
            }
            is AIGenerationResult.Error -> {
                Log.e(tag, "AI 캐리커처 생성 실패: ${aiResult.message}")
                Toast.makeText(context, "AI 생성 실패: ${aiResult.message}", Toast.LENGTH_LONG).show()
                isPrinting.value = false
                showProgressiveImage.value = false
            }
            AIGenerationResult.Disabled -> {
                Log.e(tag, "AI 기능 비활성화")
                Toast.makeText(context, "AI 기능이 비활성화되어 있습니다", Toast.LENGTH_SHORT).show()
                isPrinting.value = false
                showProgressiveImage.value = false
            }
            // A null result leaves isPrinting and showProgressiveImage as they were.
            null -> {
                Log.d(tag, "AI 생성 결과가 null")
            }
        }
    } else {
        // 미리보기 OFF - 백그라운드로 이동하고 즉시 반환
        Log.d(tag, "미리보기 OFF - 백그라운드에서 AI 처리, 즉시 촬영 화면으로 이동")

        // Printer and scale option are captured now, so the background job uses this moment's
        // values. printDateTime and overlayPrint are passed as state objects instead. serviceName
        // and logoImage are not passed at all.
        val currentPrinter = connectedPrinter.value
        val scaleOption = sharedPrefs.getString("print_scale_option", "width") ?: "width"

        // 백그라운드로 AI 처리 시작
        coroutineScope.launch(Dispatchers.IO) {
            // Launched in the coroutineScope parameter rather than the receiver, so this job is
            // not a child of the scope this function runs in. It keeps the deferred generation job
            // it receives.
            printAiCaricature(
                tag = tag,
                deferred = aiDeferred,
                savedPrinter = currentPrinter,
                context = context,
                scaleOption = scaleOption,
                printDateTime = printDateTime,
                overlayPrint = overlayPrint
            )
        }

        // 잠시 대기 후 촬영 화면으로 복귀
        delay(1000)
        // The flags clear after one second, while the background caricature job may still be
        // running.
        isPrinting.value = false
        showProgressiveImage.value = false
        Log.d(tag, "인쇄 완료 - 편집 화면 유지")
    }
}
