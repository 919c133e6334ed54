package com.dratetia.smileprintauto.printer

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.woosim.printer.WoosimImage
import kotlinx.coroutines.delay
import kotlin.math.min

class WoosimHighQualityPrinter(
    private val context: Context?
) {
    companion object {
        private const val TAG = "WoosimHighQualityPrinter"
    }

    /**
     * Prints only the top rows of the bitmap, up to options.pageHeight, as one page-mode job and
     * then feeds paper. Returns false if entering page mode, setting the area or sending any image
     * chunk fails, or if a mid-transfer stream check fails.
     */
    suspend fun printBitmapUsingPageMode(bitmap: Bitmap, options: BmpPrintOptions): Boolean {
        try {
            val imgWidth = bitmap.width
            val imgHeight = bitmap.height
            val pageHeight = options.pageHeight

            Log.d(TAG, "=== 페이지 모드 인쇄 시작 ===")
            Log.d(TAG, "전체 이미지: ${imgWidth}x${imgHeight}")
            Log.d(TAG, "페이지 높이: $pageHeight")

            // 항상 한 페이지만 인쇄
            val pagesToPrint = 1

            for (pageIndex in 0 until pagesToPrint) {
                // 마지막 페이지인 경우 remaining height 사용
                val startY = pageIndex * pageHeight
                // With one page, startY is 0, so this is min(pageHeight, imgHeight). For example,
                // pageHeight 800 and an image 600 high gives 600.
                val currentPageHeight = min(pageHeight, imgHeight - startY)

                Log.d(
                    TAG,
                    "페이지 ${pageIndex + 1}/${pagesToPrint} 인쇄 중... (y=${startY}~${startY + currentPageHeight - 1})"
                )

                // 2. 페이지 모드 진입 (ESC L)
                val pageMode = byteArrayOf(0x1B, 0x4C) // ESC L
                if (!safeWrite(pageMode)) {
                    Log.e(TAG, "페이지 모드 진입 실패")
                    return false
                }
                delay(100)

                // 3. 페이지 영역 설정 (ESC W xL xH yL yH dxL dxH dyL dyH)
                val imgWidth = bitmap.width

                // Origin is 0,0 and size is sent as 16-bit little-endian. For example, width 576
                // gives 0x40 0x02 and height 1200 gives 0xB0 0x04. Bits above 16 are dropped.
                val printCommand = byteArrayOf(
                    0x1B, 0x57,
                    0x00, 0x00, 0x00, 0x00, // xL xH yL yH
                    (imgWidth and 0xFF).toByte(), ((imgWidth shr 8) and 0xFF).toByte(),
                    (currentPageHeight and 0xFF).toByte(), ((currentPageHeight shr 8) and 0xFF).toByte(),
                )

                if (!safeWrite(printCommand)) {
                    Log.e(TAG, "인쇄 영역 설정 실패")
                    return false
                }
                delay(100)

                val pageBitmap = Bitmap.createBitmap(bitmap, 0, startY, imgWidth, currentPageHeight)
                Log.d(TAG, "페이지 비트맵 생성: ${pageBitmap.width}x${pageBitmap.height}")

                val imageBytes =
                    WoosimImage.printBitmap(0, 0, pageBitmap.width, pageBitmap.height, pageBitmap)
                Log.d(TAG, "페이지 ${pageIndex + 1} 데이터 크기: ${imageBytes.size} bytes")

                // Image data goes out in 256-byte writes with a pause after each one.
                val chunkSize = 256
                var currentPos = 0

                while (currentPos < imageBytes.size) {
                    // The stream is checked only at nonzero positions that are multiples of
                    // size/10+1. For example, 5000 bytes gives a step of 501.
                    if (currentPos % (imageBytes.size / 10 + 1) == 0 && currentPos > 0) {
                        if (!isOutputStreamValid()) {
                            Log.e(
                                TAG,
                                "페이지 ${pageIndex + 1} 전송 중 연결 끊김 at $currentPos bytes"
                            )
                            // The page bitmap is released on every early return, as well as after
                            // a full send.
                            pageBitmap.recycle()
                            return false
                        }
                    }

                    val remainingBytes = imageBytes.size - currentPos
                    val currentChunkSize = minOf(chunkSize, remainingBytes)

                    val chunk = imageBytes.sliceArray(currentPos until (currentPos + currentChunkSize))

                    if (safeWrite(chunk)) {
                        currentPos += currentChunkSize
                        // 프린터 버퍼 처리 시간 확보 (진정한 페이지 모드)

                        val sharedPref = context?.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                        // Read again for every chunk. If context or the setting is absent, it
                        // falls back to 10 ms.
                        val printerDelay = sharedPref?.getInt("printer_delay", 10) ?: 10

                        delay(printerDelay.toLong())
                    } else {
                        Log.e(
                            TAG,
                            "페이지 ${pageIndex + 1} 데이터 전송 실패 at $currentPos bytes"
                        )
                        pageBitmap.recycle()
                        return false
                    }
                }

                Log.e(TAG, "페이지 ${pageIndex + 1} 데이터 전송   at $currentPos bytes")
                pageBitmap.recycle()
                delay(500)

                Log.d(TAG, "페이지 ${pageIndex + 1}/${pagesToPrint} 인쇄 완료")
            }

            // 5. 페이지 모드 종료 후 표준 모드로 복귀
            Log.d(TAG, "페이지 모드 종료 및 표준 모드 전환")

            // Exit and reset results are not checked, and success is returned even if they fail.
            val exitPageMode = byteArrayOf(0x1B, 0x53) // ESC S
            safeWrite(exitPageMode)
            delay(100)

            // 프린터 초기화 (ESC @)
            val resetSpacing = byteArrayOf(0x1B, 0x40) // ESC @
            safeWrite(resetSpacing)
            delay(200)

            // 6. 표준 모드에서 독립적인 피드 실행
            if (options.feedLinesAfterPrint > 0) {
                Log.d(
                    TAG,
                    "표준 모드에서 ${options.feedLinesAfterPrint}줄 피드 실행"
                )

                var feedSuccess = false

                // ESC d 명령어로 n줄 피드 시도 (프린터가 지원하는 경우)
                val escDCommand =
                    byteArrayOf(0x1B, 0x64, options.feedLinesAfterPrint.toByte()) // ESC d n
                if (safeWrite(escDCommand)) {
                    feedSuccess = true
                    delay((options.feedLinesAfterPrint * 100).toLong())
                    Log.d(
                        TAG,
                        "ESC d 명령으로 ${options.feedLinesAfterPrint}줄 피드 완료"
                    )
                }


                // ESC J (Print and feed paper) 명령 시도
                if (!feedSuccess) {
                    Log.w(TAG, "ESC d 실패, ESC J 명령 시도")
                    for (i in 1..options.feedLinesAfterPrint) {
                        val escJCommand =
                            byteArrayOf(0x1B, 0x4A, 0x18) // ESC J n (n=24 points for one line)
                        if (safeWrite(escJCommand)) {
                            delay(50)
                        }
                    }
                    Log.d(
                        TAG,
                        "ESC J 명령으로 ${options.feedLinesAfterPrint}줄 피드 완료"
                    )
                }

                // ESC d 실패 시 LF 사용
                if (!feedSuccess) {
                    Log.w(TAG, "모든 피드 명령 실패, LF 사용")
                    for (i in 1..options.feedLinesAfterPrint) {
                        val lf = byteArrayOf(0x0A)
                        safeWrite(lf)
                        delay(50)
                    }
                    Log.d(
                        TAG,
                        "LF로 ${options.feedLinesAfterPrint}줄 피드 완료"
                    )
                }
            }

            Log.d(TAG, "=== 페이지 모드 전체 인쇄 완료 (${options.feedLinesAfterPrint}줄 피드 포함) ===")
            return true

        } catch (e: Exception) {
            Log.e(TAG, "페이지 모드 인쇄 실패", e)
            return false
        }
    }
}
