package com.dratetia.smileprintauto.printer

import android.graphics.Bitmap
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WoosimLibPrinter {

    /**
     * The escCode is the mode byte m of ESC * m, which the logs show in hex. The line-by-line path
     * below always sends mode 0 whatever density is chosen.
     */
    enum class ImageDensity(val escCode: Byte, val description: String) {
        LOW(0, "60 DPI - ESC * 0 (8-dot single)"),
        NORMAL(1, "120 DPI - ESC * 1 (8-dot double)"),
        HIGH(2, "180 DPI - ESC * 2 (8-dot quad)"),
        VERY_HIGH(3, "240 DPI - ESC * 3 (8-dot CRT)");
    }
    
    suspend fun printImageWithSettings(
        bitmap: Bitmap,
        settings: ImagePrintSettings
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            if (!ensureInitialized()) {
                Log.e("WoosimLibPrinter", "[IMAGE_PRINT] Printer not initialized")
                return@withContext false
            }
            
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] ================================")
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Starting image print with settings:")
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] - Width Scale: ${settings.widthScale}")
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] - Threshold: ${settings.threshold}")
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] - Density: ${settings.density} (ESC code: 0x${settings.density.escCode.toString(16).uppercase()})")
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] - Dithering: ${settings.dithering}")
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] - Advanced Processing: ${settings.useAdvancedProcessing}")
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Original bitmap: ${bitmap.width}x${bitmap.height}, config: ${bitmap.config}")
            
            // 고급 처리 옵션이 활성화된 경우 고급 처리 사용
            if (settings.useAdvancedProcessing) {
                Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Delegating to advanced processing")
                // Advanced processing returns before the threshold and width checks below, so
                // those warnings never apply to it.
                return@withContext printImageWithAdvancedProcessing(bitmap, settings)
            }
            
            // 기본 설정 검증 및 로깅
            if (settings.threshold < 0 || settings.threshold > 255) {
                Log.w("WoosimLibPrinter", "[IMAGE_PRINT] ⚠️ Warning: Invalid threshold (${settings.threshold}), should be 0-255")
            }
            
            // 극단적 width 스케일 감지 (경고만 남김)
            val widthRatio = settings.widthScale.toFloat()
            if (widthRatio < 0.1f || widthRatio > 2.0f) {
                Log.w("WoosimLibPrinter", "[IMAGE_PRINT] ⚠️ Warning: Extreme width scale (${settings.widthScale}), may cause issues")
            }
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Settings validation passed")
            
            // 리사이즈 후 흑백 변환
            val resizedBitmap = resizeBitmapForPrintWithSettings(bitmap, settings)
            val monochrome = convertToMonochromeWithSettings(resizedBitmap, settings)
            val width = resizedBitmap.width
            val height = resizedBitmap.height
            
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Processing ${width}x${height} image with ESC * method")
            
            // ESC * 이미지 출력을 위한 프린터 설정 (왼쪽 정렬 및 여백 제거)
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Setting optimal alignment and margins...")
            
            // 1. 왼쪽 정렬 설정
            if (!sendCommand(byteArrayOf(0x1B, 0x61, 0x00))) { // ESC a 0 (left align)
                Log.e("WoosimLibPrinter", "[IMAGE_PRINT] Failed to set left alignment")
                return@withContext false
            }
            
            // 2. 왼쪽 여백 0 (실패해도 계속 진행)
            if (!sendCommand(byteArrayOf(0x1B, 0x6C, 0x00))) { // ESC l 0 (margin to 0)
                Log.w("WoosimLibPrinter", "[IMAGE_PRINT] Warning: Failed to set left margin to 0")
            }
            
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Alignment and margins configured")
            
            // 3. 줄 간격 설정
            if (!sendCommand(byteArrayOf(0x1B, 0x33, 0x18))) { // ESC 3 24 (set line spacing to 24)
                Log.e("WoosimLibPrinter", "[IMAGE_PRINT] Failed to set line spacing")
                return@withContext false
            }
            
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Starting line-by-line ESC * printing...")
            
            // Rounds up to whole 8-dot bands, so a height of 20 gives 3 bands.
            var totalLines = (height + 7) / 8  // 8픽셀 단위로 라인 계산
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Image size: ${width}x${height}, Total lines: $totalLines")
            
            // ESC * 방식으로 8픽셀 높이씩 처리
            for (y in 0 until height step 8) {
                val command = mutableListOf<Byte>()
                val currentLine = y / 8 + 1
                val totalLinesCalc = (height + 7) / 8
                
                // ESC * 0x00 모드 사용
                Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Line $currentLine/$totalLinesCalc: Using ESC * 0x00 (safe mode)")
                command.addAll(listOf(0x1B, 0x2A, 0x00))  // ESC * 0 (8-dot single-density)
                
                // Width를 16-bit little endian으로 전송
                command.add((width and 0xFF).toByte())         // Width low byte
                command.add(((width shr 8) and 0xFF).toByte()) // Width high byte
                
                // Width 디버그 로깅
                Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Line $currentLine: Width=$width (0x${(width and 0xFF).toString(16).padStart(2, '0')} 0x${((width shr 8) and 0xFF).toString(16).padStart(2, '0')})")
                
                // 이미지 데이터 생성
                var blackBytes = 0  // 디버그용 카운터
                var totalBytes = 0
                
                for (x in 0 until width) {
                    var byteData = 0
                    
                    // 세로 8개 픽셀을 1 바이트로 압축
                    for (bit in 0..7) {
                        // Bit 7 holds the top row of the band and bit 0 the bottom row. Rows past
                        // the image height stay 0 (white), which pads the last band.
                        val pixelY = y + (7 - bit)  // 비트 순서를 거꾸로 (8-bit 모드용)
                        if (pixelY < height) {
                            // The monochrome array is row-major with the resized width as its
                            // stride. Indices past its end print as white.
                            val pixelIndex = pixelY * width + x
                            if (pixelIndex < monochrome.size && monochrome[pixelIndex]) {
                                byteData = byteData or (1 shl bit)
                            }
                        }
                    }
                    
                    command.add(byteData.toByte())
                    totalBytes++
                    if (byteData != 0) blackBytes++
                    
                    // 첫 번째 줄의 처음 10개 바이트만 로깅
                    if (currentLine == 1 && x < 10) {
                        Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Line $currentLine, X=$x: byte=0x${byteData.toString(16).padStart(2, '0')} (${Integer.toBinaryString(byteData).padStart(8, '0')})")
                    }
                }
                
                // 디버그 로그
                val inkPercentage = (blackBytes * 100.0f / totalBytes).toInt()
                Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Line $currentLine: Generated $totalBytes bytes, $blackBytes non-zero bytes (${inkPercentage}% ink)")
                
                // 라인 완료를 위한 마지막 바이트
                command.add(0x0A)  // Line feed 추가
                
                // 명령 크기와 함께 전송
                val commandSize = command.size
                Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Line $currentLine: Sending command (${commandSize} bytes total)")
                
                if (!sendCommandFast(command.toByteArray())) {
                    Log.e("WoosimLibPrinter", "[IMAGE_PRINT] ❌ Failed to send line $currentLine (${commandSize} bytes)")
                    return@withContext false
                } else {
                    Log.d("WoosimLibPrinter", "[IMAGE_PRINT] ✅ Line $currentLine sent successfully")
                }
            }
            
            // 정리 명령
            sendCommandFast(byteArrayOf(0x1B, 0x32))  // ESC 2 (reset line spacing)
            sendCommandFast(byteArrayOf(0x0A, 0x0A))  // 추가 줄바꿈
            
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] ✅ ESC * image print completed successfully")
            true
        } catch (e: Exception) {
            Log.e("WoosimLibPrinter", "[IMAGE_PRINT] ❌ Exception during ESC * image print", e)
            false
        }
    }
}
