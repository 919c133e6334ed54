package com.dratetia.smileprintauto.woosim_sdk.printer

import android.graphics.Bitmap
import android.util.Log
import kotlinx.coroutines.delay
import java.io.IOException
import java.io.OutputStream

class WoosimHighQualityPrinter(private val outputStream: OutputStream) {

    companion object {
        private const val TAG = "WoosimHighQualityPrinter"
    }

    private suspend fun printBitmapUsingESCStar(bitmap: Bitmap): Boolean {
        return try {
            Log.d(TAG, "ESC * 명령 사용하여 인쇄: ${bitmap.width}x${bitmap.height}")

            val width = bitmap.width
            val height = bitmap.height
            val mode = 0x21 // 24-dot double-density
            val bandHeight = 24

            // 명확한 데이터 계산
            val totalBands = (height + bandHeight - 1) / bandHeight  // 올림 계산
            val bytesPerLine = 3 // 24비트 = 3바이트
            // For example, height 100 and width 384 give 5 bands and 5 × 384 × 3 = 5760 bytes.
            val totalDataSize = totalBands * width * bytesPerLine

            Log.d(TAG, "=== ESC * 인쇄 시작 ===")
            Log.d(TAG, "ESC * 입력 비트맵: ${width}x${height}")
            Log.d(TAG, "ESC * 총 라인 수: ${totalBands}개 (24도트 단위)")
            Log.d(TAG, "ESC * 기대 총 데이터 량: ${totalDataSize} bytes")

            var processedPixels = 0
            var currentBand = 0

            for (y in 0 until height step bandHeight) {
                currentBand++
                Log.d(TAG, "ESC* 라인 ${currentBand}/${totalBands} 처리 중 (y=${y}~${minOf(y + 23, height - 1)})")

                // ESC* 명령어 전송
                val command = byteArrayOf(
                    0x1B, 0x2A, mode.toByte(),
                    (width and 0xFF).toByte(),
                    ((width shr 8) and 0xFF).toByte()
                )

                // The header carries the width as nL, nH (little-endian). Width 384 sends 0x80,
                // 0x01.
                if (!safeWrite(command)) {
                    Log.e(TAG, "ESC * 명령 전송 실패 at line $currentBand")
                    return false
                }
                // The delays pace the output. They suspend the coroutine without blocking the
                // thread.
                delay(5)

                // 라인 데이터 생성
                val lineData = ByteArray(width * bytesPerLine)
                var dataIndex = 0

                for (x in 0 until width) {
                    val columnBytes = ByteArray(bytesPerLine)

                    // 24도트 세로 데이터 생성
                    for (bit in 0..23) {
                        // Rows past the bitmap bottom stay 0, so the last band is padded with
                        // white. For example, height 100 gives a final band of 4 real rows and 20
                        // blank ones.
                        if (y + bit < height) {
                            val pixel = bitmap.getPixel(x, y + bit)
                            // The low byte of the ARGB int (the blue channel) serves as the gray
                            // level. Values below 128 count as black, so only black pixels set a
                            // bit.
                            val gray = pixel and 0xFF

                            if (gray < 128) { // 검은색 픽셀
                                val byteIndex = bit / 8
                                // Row 0 of the band goes to the most significant bit of byte 0.
                                // Rows run top to bottom through the three bytes of each column.
                                val bitPosition = 7 - (bit % 8)
                                columnBytes[byteIndex] = (columnBytes[byteIndex].toInt() or (1 shl bitPosition)).toByte()
                            }
                        }
                    }

                    // 열 데이터 추가
                    lineData[dataIndex++] = columnBytes[0]
                    lineData[dataIndex++] = columnBytes[1]
                    lineData[dataIndex++] = columnBytes[2]
                }

                // 데이터 분할 전송 (버퍼 오버플로 방지)
                val chunkSize = 256
                var sentBytes = 0

                while (sentBytes < lineData.size) {
                    val remainingBytes = lineData.size - sentBytes
                    val currentChunkSize = minOf(chunkSize, remainingBytes)

                    val chunk = lineData.sliceArray(sentBytes until sentBytes + currentChunkSize)

                    if (!safeWrite(chunk)) {
                        Log.e(TAG, "ESC* 라인 $currentBand 데이터 전송 실패 at ${sentBytes}/${lineData.size} bytes")
                        return false
                    }

                    sentBytes += currentChunkSize

                    // 청크 크기에 따라 지연
                    if (currentChunkSize == chunkSize) {
                        delay(20)  // 보통 청크
                    } else {
                        delay(10)  // 마지막 청크는 짧게
                    }

                    // 버퍼 비우기 대기 (10번마다)
                    if (sentBytes % (chunkSize * 10) == 0 && sentBytes > 0) {
                        Log.d(TAG, "ESC* 라인 $currentBand 버퍼 비우기 대기 (${sentBytes} bytes)")
                        delay(100)
                    }
                }

                // 중요: 각 라인 끝에 줄바꿈 명령 전송
                val newlineCommand = byteArrayOf(0x0A) // LF (Line Feed)
                // The LF follows each band's data. A failure here aborts the whole job, just like
                // a data failure.
                if (!safeWrite(newlineCommand)) {
                    Log.e(TAG, "줄바꿈 명령 전송 실패 at line $currentBand")
                    return false
                }
                delay(50) // 줄바꿈 후 추가 지연

                // This adds 24 per band, padding rows included, so it ends at totalBands × 24.
                processedPixels += 24
                val actualProcessed = minOf(y + 24, height) - y
                val progress = (currentBand * 100) / totalBands
                Log.d(TAG, "ESC * 진행: ${progress}% (${currentBand}/${totalBands}라인, y=${y}, 실제처리:${actualProcessed}픽셀)")
            }

            // ESC* 명령 완료 검증 및 처리
            Log.d(TAG, "=== ESC * 모든 라인 처리 완료 ===")
            Log.d(TAG, "ESC * 처리된 라인: ${currentBand}/${totalBands}")
            Log.d(TAG, "ESC * 처리된 총 픽셀: ${processedPixels} / ${height}")

            if (processedPixels < height) {
                Log.w(TAG, "*** 경고: 예상보다 적은 픽셀이 처리되었습니다! ***")
                Log.w(TAG, "*** 기대: ${height}픽셀, 실제: ${processedPixels}픽셀 ***")
            }

            // 완료 신호
            val completionSignals = listOf(
                byteArrayOf(0x0A),       // LF
                byteArrayOf(0x0D),       // CR
                byteArrayOf(0x0A),       // LF
                byteArrayOf(0x0D)        // CR
            )

            // Failures here are only logged, and the method still returns true.
            for (signal in completionSignals) {
                if (!safeWrite(signal)) {
                    Log.w(TAG, "ESC* 완료 신호 전송 실패, 계속 진행")
                }
                delay(100)
            }

            // 전송 완료 검증
            verifyTransmissionComplete()

            // 충분한 완료 대기
            delay(3000)

            Log.d(TAG, "=== ESC * 명령 전체 인쇄 완료 ===")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "ESC * 명령 인쇄 실패", e)
            return false
        }
    }

    fun close() {
        try {
            // Safe cleanup
            try {
                outputStream.flush()
            } catch (e: Exception) {
                Log.w(TAG, "Error flushing stream: ${e.message}")
            }

            // flush and close sit in separate try blocks, so close still runs when flush throws.
            try {
                outputStream.close()
            } catch (e: Exception) {
                Log.w(TAG, "Error closing stream: ${e.message}")
            }

            Log.d(TAG, "프린터 연결 종료")
        } catch (e: IOException) {
            Log.e(TAG, "프린터 연결 종료 오류: ${e.message}")
        }
    }

    private fun ensureSoftwareBitmap(bitmap: Bitmap): Bitmap {
        // getPixel cannot read HARDWARE bitmaps, so they are copied to an immutable ARGB_8888
        // bitmap.
        return if (bitmap.config == Bitmap.Config.HARDWARE) {
            Log.d(TAG, "HARDWARE 비트맵을 ARGB_8888로 변환")
            // copy returns null on failure, and the original bitmap is then returned unchanged.
            bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: run {
                Log.e(TAG, "HARDWARE 비트맵 변환 실패, 원본 반환")
                bitmap
            }
        } else {
            bitmap
        }
    }
}
