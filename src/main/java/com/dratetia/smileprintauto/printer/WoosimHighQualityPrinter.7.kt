package com.dratetia.smileprintauto.printer

import android.graphics.Bitmap
import android.util.Log
import kotlinx.coroutines.delay
import kotlin.math.min

class WoosimHighQualityPrinter {

    // Prints the bitmap band by band (24 dots high) with ESC * in 24-dot double-density mode,
    // sending each band's column data in chunks, then the finishing line feeds.
    private suspend fun printBitmapUsingESCStar(bitmap: Bitmap): Boolean {
        return try {
            Log.d("WoosimHighQualityPrinter", "ESC * 명령 사용하여 인쇄: ${bitmap.width}x${bitmap.height}")
            val width = bitmap.width
            val height = bitmap.height
            // Ceiling division, so a partial band still counts: a height of 50 gives (50+23)/24 =
            // 3 bands.
            val totalLines = (height + 23) / 24
            Log.d("WoosimHighQualityPrinter", "=== ESC * 인쇄 시작 ===")
            Log.d("WoosimHighQualityPrinter", "ESC * 입력 비트맵: ${width}x$height")
            Log.d("WoosimHighQualityPrinter", "ESC * 총 라인 수: ${totalLines}개 (24도트 단위)")
            Log.d("WoosimHighQualityPrinter", "ESC * 기대 총 데이터 량: ${totalLines * width * 3} bytes")

            val mode: Byte = 33
            var linesProcessed = 0
            var currentLine = 0

            for (y in 0 until height step 24) {
                currentLine++
                Log.d(
                    "WoosimHighQualityPrinter",
                    "ESC* 라인 $currentLine/$totalLines 처리 중 (y=$y~${min(y + 23, height - 1)})"
                )

                val escCommand = byteArrayOf(
                    27,
                    42,
                    mode,
                    (width and 0xff).toByte(),
                    (width shr 8 and 0xff).toByte()
                )
                // Any result other than true, including null, stops the whole print.
                if (safeWrite(escCommand) != true) {
                    Log.e("WoosimHighQualityPrinter", "ESC * 명령 전송 실패 at line $currentLine")
                    return false
                }
                delay(5)

                // Three bytes per column, most significant bit at the top; dark pixels set a bit
                val lineData = ByteArray(width * 3)
                var dataIndex = 0
                for (x in 0 until width) {
                    val column = ByteArray(3)
                    for (k in 0 until 24) {
                        // Rows past the bottom edge in the last band stay zero, so they print
                        // blank.
                        if (y + k < height) {
                            val pixel = bitmap.getPixel(x, y + k)
                            // Only the low byte of the ARGB pixel (blue) is compared, so this
                            // assumes a grayscale bitmap.
                            if ((pixel and 0xff) < 128) {
                                // Row k goes to byte k/8, bit 7-k%8: k=10 lands in byte 1, bit 5.
                                val byteIndex = k / 8
                                val bitIndex = 7 - k % 8
                                column[byteIndex] = (column[byteIndex].toInt() or (1 shl bitIndex)).toByte()
                            }
                        }
                    }
                    lineData[dataIndex++] = column[0]
                    lineData[dataIndex++] = column[1]
                    lineData[dataIndex++] = column[2]
                }

                val chunkSize = 128
                var sent = 0
                while (sent < lineData.size) {
                    val remaining = lineData.size - sent
                    val currentChunkSize = min(chunkSize, remaining)
                    val chunkData = lineData.sliceArray(sent until sent + currentChunkSize)
                    val writeResult = safeWrite(chunkData)
                    if (writeResult != true) {
                        Log.e(
                            "WoosimHighQualityPrinter",
                            "ESC* 라인 $currentLine 데이터 전송 실패 at $sent/${lineData.size} bytes"
                        )
                        return false
                    }
                    sent += currentChunkSize
                    // Only the final chunk of a band can be shorter than 128, so it gets the
                    // shorter wait.
                    val bufferDelay = if (currentChunkSize < chunkSize) 15L else 35L
                    delay(bufferDelay)

                    // This adds an extra 100 ms pause after every 1280 bytes. A width of 512 gives
                    // 1536 bytes per band, so the pause comes once, after 1280.
                    if (sent % (chunkSize * 10) == 0 && sent > 0) {
                        Log.d("WoosimHighQualityPrinter", "ESC* 라인 $currentLine 버퍼 비우기 대기 ($sent bytes)")
                        delay(100)
                    }
                }

                val lineEndCommand = byteArrayOf(10)
                if (safeWrite(lineEndCommand) != true) {
                    Log.e("WoosimHighQualityPrinter", "줄바꿈 명령 전송 실패 at line $currentLine")
                    return false
                }
                delay(50)

                // This adds a full 24 per band even for a short last band, so height 50 ends at
                // 72.
                linesProcessed += 24
                val actualProcessed = min(y + 24, height) - y
                val progress = currentLine * 100 / totalLines
                Log.d(
                    "WoosimHighQualityPrinter",
                    "ESC * 진행: $progress% ($currentLine/${totalLines}라인, y=$y, 실제처리:${actualProcessed}픽셀)"
                )
            }

            Log.d("WoosimHighQualityPrinter", "=== ESC * 모든 라인 처리 완료 ===")
            Log.d("WoosimHighQualityPrinter", "ESC * 처리된 라인: $currentLine/$totalLines")
            Log.d("WoosimHighQualityPrinter", "ESC * 처리된 총 픽셀: $linesProcessed / $height")
            if (linesProcessed < height) {
                Log.w("WoosimHighQualityPrinter", "*** 경고: 예상보다 적은 픽셀이 처리되었습니다! ***")
                Log.w("WoosimHighQualityPrinter", "*** 기대: ${height}픽셀, 실제: ${linesProcessed}픽셀 ***")
            }

            val finishCommands = listOf(
                byteArrayOf(10),
                byteArrayOf(13),
                byteArrayOf(10),
                byteArrayOf(13)
            )
            for (cmd in finishCommands) {
                // Failures here are only logged, and the method still returns true.
                if (safeWrite(cmd) != true) {
                    Log.w("WoosimHighQualityPrinter", "ESC* 완료 신호 전송 실패, 계속 진행")
                }
                delay(100)
            }

            verifyTransmissionComplete()
            delay(3000)

            Log.d("WoosimHighQualityPrinter", "=== ESC * 명령 전체 인쇄 완료 ===")
            true
        } catch (e: Exception) {
            Log.e("WoosimHighQualityPrinter", "ESC * 명령 인쇄 실패", e)
            false
        }
    }
}
