package com.dratetia.smileprintauto.printer

import android.graphics.Bitmap
import android.util.Log
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * All output goes through outputStream, and every send returns false while it is null.
 */
class WoosimLibPrinter {
    // 현재 프린터 출력 스트림
    private var outputStream: OutputStream? = null
    // 현재 설정된 용지 폭
    var currentPaperWidth: PaperWidth = PaperWidth.WIDTH_113MM

    /**
     * Fast line send without extra init commands.
     */
    private suspend fun sendCommandFast(command: ByteArray): Boolean = withContext(Dispatchers.IO) {
        try {
            // With no stream set this returns false without writing anything.
            outputStream?.run {
                write(command)
                flush()
                // Every band pays this 20 ms pause, so an image of 100 bands waits about 2 s in
                // delays alone.
                delay(20L)
                true
            } ?: false
        } catch (e: IOException) {
            Log.e("WoosimLibPrinter", "Failed to send fast command", e)
            false
        }
    }

    /**
     * Column Printing Method with default settings
     */
    suspend fun printImageWithColumnMethod(bitmap: Bitmap): Boolean {
        return printImageWithColumnMethodAndSettings(bitmap, ImagePrintSettings())
    }
    /**
     * Column Printing Method with custom settings
     * @param bitmap 인쇄할 이미지
     * @param settings 이미지 인쇄 설정
     * @return 성공 시 true
     */
    suspend fun printImageWithColumnMethodAndSettings(bitmap: Bitmap, settings: ImagePrintSettings): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                if (!ensureInitialized()) {
                    Log.e("WoosimLibPrinter", "[IMAGE_PRINT] Printer not initialized")
                    // Returns before any command has been sent, so the printer state is left
                    // untouched.
                    return@withContext false
                }

                Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Starting Column Printing method with settings: $settings")
                Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Original bitmap: ${bitmap.width}x${bitmap.height}, config: ${bitmap.config}")

                // 설정을 적용한 이미지 처리
                val resizedBitmap = resizeBitmapForPrintWithSettings(bitmap, settings)
                val monoPixels = convertToMonochromeWithSettings(resizedBitmap, settings)

                val width = resizedBitmap.width
                val height = resizedBitmap.height

                Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Processing ${width}x${height} image with Column Printing method")

                // Set alignment and margins
                Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Setting Column method alignment and margins...")
                // A failed alignment aborts the print, but a failed left margin below only logs a
                // warning and printing goes on.
                if (!sendCommand(byteArrayOf(27, 97, 0))) { // ESC a 0 (Left align)
                    Log.e("WoosimLibPrinter", "[IMAGE_PRINT] Failed to set left alignment")
                    return@withContext false
                }

                // Set left margin to 0
                if (!sendCommand(byteArrayOf(27, 108, 0))) { // ESC l n (Set Left Margin = 0)
                    Log.w("WoosimLibPrinter", "[IMAGE_PRINT] Warning: Failed to set left margin to 0")
                }
                Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Column method alignment configured")

                // Set image line spacing to 12
                if (!sendCommand(byteArrayOf(27, 51, 12))) { // ESC 3 n
                    Log.e("WoosimLibPrinter", "[IMAGE_PRINT] Failed to set line spacing")
                    return@withContext false
                }

                // Column Printing method (ESC * 0)
                Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Starting Column printing method...")
                Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Image size: ${width}x${height}, Total lines: ${(height + 7) / 8}")

                // Process image in 8-line vertical chunks for Column Printing method
                for (y in 0 until height step 8) {
                    val lineNum = (y / 8) + 1
                    // Rounds up, so 20 rows count as 3 lines.
                    val totalLines = (height + 7) / 8

                    Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Column Line $lineNum/$totalLines: Using ESC * 0x00 (safe mode)")

                    val commands = mutableListOf<Byte>()

                    // ESC * command header for Column Printing method (8 vertical dots only)
                    commands.addAll(listOf<Byte>(0x1B, 0x2A, 0x00)) // ESC * 0
                    // The dot count goes low byte first. A width of 576 sends nL=0x40, nH=0x02.
                    commands.add((width and 0xFF).toByte())        // nL
                    commands.add(((width shr 8) and 0xFF).toByte()) // nH

                    val lowHex = (width and 0xFF).toString(16).padStart(2, '0')
                    val highHex = ((width shr 8) and 0xFF).toString(16).padStart(2, '0')
                    Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Column Line $lineNum: Width=$width (0x$lowHex 0x$highHex)")

                    var blackBytes = 0
                    var totalBytes = 0

                    // Generate vertical band bitmap data (8 consecutive rows)
                    for (x in 0 until width) {
                        var byteData = 0

                        // 8개 픽셀을 수직으로 한 비트로 압축
                        for (bit in 0 until 8) {
                            // Bit 7 holds row y and bit 0 holds row y+7, so a band whose only
                            // black pixel is on its top row sends 0x80.
                            val pixelY = y + (7 - bit) // MSB → 상단, LSB → 하단
                            // When the height isn't a multiple of 8, the last band's rows past the
                            // image stay 0. A height of 20 gives 3 bands, and the last one carries
                            // only 4 real rows.
                            if (pixelY < height) {
                                val pixelIndex = pixelY * width + x
                                // Skips indices past the end of monoPixels, so a pixel array
                                // shorter than width*height prints as white.
                                if (pixelIndex < monoPixels.size && monoPixels[pixelIndex]) {
                                    byteData = byteData or (1 shl bit)
                                }
                            }
                        }

                        commands.add(byteData.toByte())
                        totalBytes++
                        if (byteData != 0) blackBytes++

                        // 첫 10픽셀 디버깅
                        if (lineNum == 1 && x < 10) {
                            val hex = byteData.toString(16).padStart(2, '0')
                            val binary = Integer.toBinaryString(byteData).padStart(8, '0')
                            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Column Line $lineNum, X=$x: byte=0x$hex ($binary)")
                        }
                    }

                    // With a width of 0, totalBytes is 0, the ratio is NaN, and toInt() logs 0%.
                    Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Column Line $lineNum: Generated $totalBytes bytes, $blackBytes non-zero bytes (${(blackBytes * 100.0f / totalBytes).toInt()}% ink)")

                    // Add newline after vertical band
                    commands.add(0x0A)

                    // Each band is 3 header bytes, 2 width bytes, one data byte per column and a
                    // trailing LF. A width of 576 gives 582 bytes.
                    val commandSize = commands.size
                    Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Column Line $lineNum: Sending command (${commandSize} bytes total)")

                    // Send command for this vertical band (BULK WRITE + SHORT DELAY)
                    if (!sendCommandFast(commands.toByteArray())) {
                        Log.e("WoosimLibPrinter", "[IMAGE_PRINT] ❌ Failed to send Column line $lineNum (${commandSize} bytes)")
                        return@withContext false
                    }

                    Log.d("WoosimLibPrinter", "[IMAGE_PRINT] ✅ Column Line $lineNum sent successfully")
                }

                // Final line feeds (FAST)
                sendCommandFast(byteArrayOf(0x0A, 0x0A))

                // Returns true whether or not the final line feeds were written.
                Log.d("WoosimLibPrinter", "[IMAGE_PRINT] ✅ Column Printing method completed successfully")
                true
            } catch (e: Exception) {
                Log.e("WoosimLibPrinter", "[IMAGE_PRINT] ❌ Exception during Column Printing method", e)
                false
            }
        }
    }

    /**
     * 기존 resizeBitmapForPrint 메서드
     * @param bitmap 크기를 변경할 비트맵
     * @return 크기가 변경된 비트맵
     */
    private fun resizeBitmapForPrint(bitmap: Bitmap): Bitmap {
        val originalWidth = bitmap.width
        val originalHeight = bitmap.height

        // 설정된 용지 폭에 맞는 최대 픽셀 수 가져오기
        val maxWidth = getMaxImageWidthPixels()

        Log.d("WoosimLibPrinter", "[RESIZE] Original dimensions: ${originalWidth}x${originalHeight}")
        Log.d("WoosimLibPrinter", "[RESIZE] Max width for ${currentPaperWidth.widthMm}mm: ${maxWidth}px")

        // 비율 계산
        val ratio = maxWidth.toFloat() / originalWidth.toFloat()
        // The height is truncated toward zero, not rounded.
        val newHeight = (originalHeight * ratio).toInt()

        Log.d("WoosimLibPrinter", "[RESIZE] Scaling with ratio: $ratio")
        Log.d("WoosimLibPrinter", "[RESIZE] Target dimensions: ${maxWidth}x${newHeight}")

        // 크기 변경
        val resizedBitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, newHeight, true)

        Log.d("WoosimLibPrinter", "[RESIZE] ✅ Bitmap resized to fit ${currentPaperWidth.widthMm}mm width")
        Log.d("WoosimLibPrinter", "[RESIZE] Final dimensions: ${resizedBitmap.width}x${resizedBitmap.height}")

        return resizedBitmap
    }

}
