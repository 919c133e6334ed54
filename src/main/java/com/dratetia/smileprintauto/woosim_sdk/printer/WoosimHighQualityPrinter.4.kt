package com.dratetia.smileprintauto.woosim_sdk.printer

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.woosim.printer.WoosimImage
import kotlinx.coroutines.delay

class WoosimHighQualityPrinter(
    private val context: Context?
) {
    companion object {
        private const val debugTag = "WoosimHighQualityPrinter"
    }

    /**
     * 페이지 모드를 사용하여 이미지를 인쇄
     * @param bitmap 인쇄할 전체 비트맵
     */
    suspend fun printBitmapUsingPageMode(bitmap: Bitmap, options: BmpPrintOptions): Boolean {
        try {
            val fullWidth = bitmap.width
            val fullHeight = bitmap.height
            val pageHeight = options.pageHeight

            Log.d(debugTag, "=== 페이지 모드 인쇄 시작 ===")
            Log.d(debugTag, "전체 이미지: ${fullWidth}x${fullHeight}")
            Log.d(debugTag, "페이지 높이: $pageHeight")

            // 2. 페이지 단위로 인쇄
            val totalPages = 1
            // totalPages is fixed at 1, so currentPageY is 0 and the single page is
            // min(pageHeight, fullHeight) rows tall; e.g. pageHeight 800 on a 576x600 bitmap
            // prints 600 rows.
            for (pageIndex in 0 until totalPages) {
                val currentPageY = pageIndex * pageHeight
                val currentPageHeight = minOf(pageHeight, fullHeight - currentPageY)

                Log.d(debugTag, "페이지 ${pageIndex + 1}/$totalPages 인쇄 중... (y=${currentPageY}~${currentPageY + currentPageHeight - 1})")

                // 2a. 페이지 모드 진입
                val enterPageMode = byteArrayOf(0x1B, 0x4C) // ESC L
                if (!safeWrite(enterPageMode)) {
                    Log.e(debugTag, "페이지 모드 진입 실패")
                    return false
                }
                delay(100)

                // 2b. 인쇄 영역 설정 (ESC W)
                val setPrintArea = byteArrayOf(
                    0x1B, 0x57,
                    0x00, 0x00,
                    0x00, 0x00,
                    (fullWidth and 0xFF).toByte(),
                    (fullWidth shr 8 and 0xFF).toByte(),
                    (currentPageHeight and 0xFF).toByte(),
                    (currentPageHeight shr 8 and 0xFF).toByte()
                )
                if (!safeWrite(setPrintArea)) {
                    Log.e(debugTag, "인쇄 영역 설정 실패")
                    return false
                }
                delay(100)

                // 2c. 페이지 비트맵 생성
                val pageBitmap = Bitmap.createBitmap(bitmap, 0, currentPageY, fullWidth, currentPageHeight)
                Log.d(debugTag, "페이지 비트맵 생성: ${pageBitmap.width}x${pageBitmap.height}")

                // 2d. 페이지 이미지 변환
                val imageData = WoosimImage.printBitmap(0, 0, pageBitmap.width, pageBitmap.height, pageBitmap)
                Log.d(debugTag, "페이지 ${pageIndex + 1} 데이터 크기: ${imageData.size} bytes")

                // 2e. 전송
                val maxChunkSize = 512
                var offset = 0
                // Data goes out in pieces of at most 512 bytes; e.g. 1300 bytes are sent as 512,
                // 512 and 276.
                while (offset < imageData.size) {
                    val chunkSize = minOf(maxChunkSize, imageData.size - offset)
                    val chunk = imageData.sliceArray(offset until offset + chunkSize)
                    if (!safeWrite(chunk)) {
                        Log.e(debugTag, "페이지 ${pageIndex + 1} 데이터 전송 실패 at $offset bytes")
                        // The cropped bitmap is released before the early return as well as on the
                        // normal path.
                        pageBitmap.recycle()
                        return false
                    }
                    offset += chunkSize
                    // The pause is read again for every piece and falls back to 10 ms when context
                    // is null or the key is unset.
                    val delayTime = context?.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                        ?.getInt("printer_delay", 10) ?: 10
                    delay(delayTime.toLong())
                }
                Log.e(debugTag, "페이지 ${pageIndex + 1} 데이터 전송   at $offset bytes")

                pageBitmap.recycle()

                delay(500) // 페이지 데이터 전송 완료 후 대기
                Log.d(debugTag, "페이지 ${pageIndex + 1}/$totalPages 인쇄 완료")
            }

            // 3. 페이지 모드 종료 및 표준 모드 전환 - 프린터 상태 초기화
            Log.d(debugTag, "페이지 모드 종료 및 표준 모드 전환")
            val exitPageMode = byteArrayOf(0x1B, 0x53) // ESC S
            // The result is ignored, so ESC @ is sent even if leaving page mode failed.
            safeWrite(exitPageMode)
            delay(100)

            // 표준 모드 전환 및 프린터 상태 초기화
            val initCommand = byteArrayOf(0x1B, 0x40) // ESC @
            safeWrite(initCommand)
            delay(200)

            // 4. 인쇄 완료 후 지정된 라인수만큼 용지피드 실행 - 여러 방법 시도
            if (options.feedLinesAfterPrint > 0) {
                Log.d(debugTag, "표준 모드에서 ${options.feedLinesAfterPrint}줄 피드 실행")

                // 표준 ESC/POS 명령어로 용지 피드 (ESC d n)
                val feedCommand = byteArrayOf(0x1B, 0x64, options.feedLinesAfterPrint.toByte())
                var feedSuccess = false

                if (safeWrite(feedCommand)) {
                    delay(options.feedLinesAfterPrint * 100L)
                    Log.d(debugTag, "ESC d 명령으로 ${options.feedLinesAfterPrint}줄 피드 완료")
                    feedSuccess = true
                } else {
                    Log.w(debugTag, "ESC d 실패, ESC J 명령 시도")

                    // ESC J 명령으로 여러 줄 나누어 피드 실행
                    for (i in 1..options.feedLinesAfterPrint) {
                        val escJCommand = byteArrayOf(0x1B, 0x4A, 0x18) // ESC J n
                        if (safeWrite(escJCommand)) {
                            delay(50)
                            feedSuccess = true
                        }
                    }
                    Log.d(debugTag, "ESC J 명령으로 ${options.feedLinesAfterPrint}줄 피드 완료")
                }

                // 모든 피드 명령이 실패한 경우에만 LF 사용
                if (!feedSuccess) {
                    Log.w(debugTag, "모든 피드 명령 실패, LF 사용")
                    for (i in 1..options.feedLinesAfterPrint) {
                        safeWrite(byteArrayOf(0x0A)) // LF
                        delay(50)
                    }
                    Log.d(debugTag, "LF로 ${options.feedLinesAfterPrint}줄 피드 완료")
                }
            }

            Log.d(debugTag, "=== 페이지 모드 전체 인쇄 완료 (${options.feedLinesAfterPrint}줄 피드 포함) ===")
            return true

        } catch (e: Exception) {
            Log.e(debugTag, "페이지 모드 인쇄 실패", e)
            return false
        }
    }

}
