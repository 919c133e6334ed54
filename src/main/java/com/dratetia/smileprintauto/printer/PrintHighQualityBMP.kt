package com.dratetia.smileprintauto.printer

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "WoosimHighQualityPrinter"

/**
 * 고품질 BMP 인쇄 메서드
 */
suspend fun WoosimHighQualityPrinter.printHighQualityBMP(
    bitmap: Bitmap,
    options: BmpPrintOptions,
    overlayPrint: Boolean,
    titlePrintEnabled: Boolean,
    printDateTime: Boolean,
    serviceName: String,
    logoImage: Bitmap?,
    imageUri: Uri?
): Boolean = withContext(Dispatchers.IO) {
    // Any exception is logged and turned into a false result instead of reaching the caller.
    try {
        Log.d(TAG, "=== 고품질 BMP 인쇄 시작 1===")
        Log.d(TAG, "원본 비트맵 크기: ${bitmap.width}x${bitmap.height}")
        Log.d(TAG, "비트맵 Config: ${bitmap.config}")
        Log.d(TAG, "인쇄 옵션: $options")
        Log.d(TAG, "프린터 너비: $printerWidth (paperWidthMm: ${paperWidthMm}mm)")

        // 1. OutputStream 확인
        if (!isOutputStreamValid()) {
            Log.e(TAG, "출력 스트림이 유효하지 않음")
            // Returns before any bitmap is converted, so nothing needs recycling yet.
            return@withContext false
        }

        // 2. 비트맵을 소프트웨어 비트맵으로 변환
        val softwareBitmap = ensureSoftwareBitmap(bitmap)
        Log.d(TAG, "변환된 비트맵 크기: ${softwareBitmap.width}x${softwareBitmap.height}")
        Log.d(TAG, "변환된 비트맵 Config: ${softwareBitmap.config}")

        // 3. 이미지 전처리
        val processedBitmap = preprocessImage(softwareBitmap, options)
        Log.d(TAG, "처리된 비트맵 최종 크기: ${processedBitmap.width}x${processedBitmap.height}")
        Log.d(TAG, "처리된 비트맵 Config: ${processedBitmap.config}")

        // 4. 텍스트 오버레이 (필요한 경우)
        val finalBitmap = when {
            // Text is only added when a title or the date is enabled; otherwise overlayPrint has
            // no effect.
            overlayPrint && (titlePrintEnabled || printDateTime) -> {
                Log.d(TAG, "오버레이 적용 시작 (스케일링된 이미지에)")
                applyOverlay(
                    processedBitmap, titlePrintEnabled, serviceName, logoImage, printDateTime, imageUri
                )
            }
            !overlayPrint && (titlePrintEnabled || printDateTime) -> {
                Log.d(TAG, "별도 레이아웃 생성 시작")
                createSeparateLayout(
                    processedBitmap, titlePrintEnabled, serviceName, logoImage, printDateTime, imageUri
                )
            }
            else -> {
                Log.d(TAG, "이미지만 인쇄 (텍스트 없음)")
                processedBitmap
            }
        }

        Log.d(TAG, "최종 비트맵 크기: ${finalBitmap.width}x${finalBitmap.height}")

        // 5. 프린터 준비
        if (!safeInitializePrinter()) {
            Log.e(TAG, "프린터 초기화 실패")
            return@withContext false
        }

        // 6. 고품질 인쇄 모드 설정
        if (!safeSetHighQualityPrintMode(options)) {
            Log.e(TAG, "인쇄 모드 설정 실패")
            return@withContext false
        }

        // 7. 인쇄 실행
        val printSuccess = if (options.useWoosimImageAPI) {
            Log.d(TAG, "WoosimImage API 사용 시도...")
            Log.d(TAG, "페이지 모드 사용 (높이: ${finalBitmap.height}, 임계값: ${options.autoPageModeThreshold})")
            // Page mode is chosen by useWoosimImageAPI alone; the threshold is only logged here.
            printBitmapUsingPageMode(finalBitmap, options)
        } else {
            Log.d(TAG, "ESC * 방식 사용...")
            printBitmapUsingESCStar(finalBitmap)
        }

        // 8. 인쇄 완료 후 피드
        if (printSuccess && options.feedLinesAfterPrint > 0) {
            // Paper is fed only after a successful print, and only for a positive line count.
            feedPaper(options.feedLinesAfterPrint)
        }

        // 9. 메모리 정리
        if (finalBitmap != processedBitmap && finalBitmap != bitmap && finalBitmap != softwareBitmap) {
            // Each bitmap is recycled only if it is a different object from every earlier stage,
            // so a stage that returned its input is not freed twice.
            finalBitmap.recycle()
        }
        if (processedBitmap != bitmap && processedBitmap != softwareBitmap) {
            processedBitmap.recycle()
        }
        if (softwareBitmap != bitmap) {
            // The caller's bitmap is never recycled here.
            softwareBitmap.recycle()
        }

        Log.d(TAG, "고품질 BMP 인쇄 ${if (printSuccess) "성공" else "실패"}")
        printSuccess

    } catch (e: Exception) {
        Log.e(TAG, "인쇄 오류: ${e.message}", e)
        false
    }
}
