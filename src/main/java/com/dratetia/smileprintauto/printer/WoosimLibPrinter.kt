/*
 * Drives a Bluetooth receipt printer by writing ESC/POS-style byte commands to the output stream
 * of a socket handed in through setBluetoothSocket, which must come before any printing. Text goes
 * out as an alignment command, a print-mode command and optional bold, then the encoded bytes and
 * a line feed. Images are scaled to the pixel width of currentPaperWidth, thresholded into a
 * row-major BooleanArray, and sent as ESC * strips eight rows tall with one byte per column. Every
 * print path calls ensureInitialized, which sends ESC @ once per socket; disconnect and a new
 * socket clear that flag.
 */
package com.dratetia.smileprintauto.printer

import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import java.io.IOException
import java.io.OutputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Bluetooth socket setup, paper width selection, disconnecting, and the
// sending of commands and text to the printer.
class WoosimLibPrinter {
    
    companion object {
        private const val TAG = "WoosimLibPrinter"
        /**
         * Pause after each sendCommand write. A single printText issues at least four such writes
         * (alignment, size, text, line feed), so one text line costs at least 200 ms of waiting
         * before any bold commands are counted.
         */
        private const val PRINT_DELAY = 50L // 명령 전송 후 대기 시간
        
        // 용지폭별 이미지 크기 설정
        private const val IMAGE_WIDTH_113MM_PIXELS = 800 // 113mm = 800px (고품질)
        private const val IMAGE_WIDTH_80MM_PIXELS = 640  // 80mm = 640px (고품질)
        private const val DEFAULT_IMAGE_WIDTH_PIXELS = 800 // 기본값: 고품질
        
        private const val PAPER_WIDTH_113MM = 113
        private const val PAPER_WIDTH_80MM = 80

        // Threshold for converting to monochrome
        private const val PRINTER_ALPHA_THRESHOLD = 128
        /**
         * Shared by convertToMonochrome. A pixel whose alpha is below 128 counts as white whatever
         * its colour. An opaque pixel counts as black only when its luma is below 128.
         */
        private const val PRINTER_GRAY_THRESHOLD = 128

        // Image width limits
        private const val MIN_IMAGE_WIDTH = 200
        /**
         * These limits are read only by resizeBitmapForPrintWithSettings, and there they produce
         * log warnings; the target width is not clamped to them.
         */
        private const val MAX_IMAGE_WIDTH = 900
    }
    
    /**
     * The socket and its stream are set together by setBluetoothSocket and nulled together by
     * disconnect. getStatus treats either being null as disconnected, and both send methods return
     * false while outputStream is null.
     */
    private var bluetoothSocket: BluetoothSocket? = null
    /**
     * Becomes true only after initializePrinter has sent ESC @ and waited. setBluetoothSocket and
     * disconnect reset it, so the first print on a new socket sends the reset again.
     */
    private var isInitialized: Boolean = false
    private var outputStream: OutputStream? = null
    
    // 고급 이미지 처리기 인스턴스
    private val advancedProcessor = AdvancedImageProcessor()
    
    // 용지폭 설정
    internal var currentPaperWidth: PaperWidth = PaperWidth.WIDTH_113MM
    
    // 용지폭에 따른 최대 이미지 폭 반환
    private fun getMaxImageWidthPixels(): Int {
        // Every image path sizes its output against this value, so a setPaperWidth call made
        // before printing changes the dot width of every later image.
        return currentPaperWidth.widthPixels
    }
    
    /**
     * Stores the socket first and then reads its outputStream. If that read throws, the method
     * returns false, but bluetoothSocket already holds the new socket and outputStream keeps its
     * previous value. On success, isInitialized is cleared so that the next print re-sends ESC @
     * over the new link.
     */
    fun setBluetoothSocket(socket: BluetoothSocket): Boolean {
        return try {
            bluetoothSocket = socket
            outputStream = socket.outputStream
            isInitialized = false // 소켓이 바뀌면 재초기화가 필요
            Log.d(TAG, "Bluetooth socket set for WoosimLib printer")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set Bluetooth socket", e)
            false
        }
    }
    
    /**
     * 용지폭 설정
     */
    fun setPaperWidth(paperWidth: PaperWidth) {
        currentPaperWidth = paperWidth
        Log.d(TAG, "Paper width set to: ${paperWidth.displayName} (${paperWidth.widthPixels}px)")
    }
    
    /**
     * mm 값으로 용지폭 설정
     */
    fun setPaperWidth(widthMm: Int) {
        // The mapping from millimetres to a PaperWidth entry, including values that match no
        // entry, is left to PaperWidth.fromWidthMm.
        currentPaperWidth = PaperWidth.fromWidthMm(widthMm)
        Log.d(TAG, "Paper width set to: ${currentPaperWidth.displayName} (${currentPaperWidth.widthPixels}px)")
    }
    
    /**
     * Flushes and closes the stream first, then closes the socket, each inside its own try, so a
     * failure on the stream does not stop the socket from closing. The fields are cleared in the
     * body and again in finally. Afterwards getStatus reports DISCONNECTED and every send returns
     * false until a new socket is set.
     */
    fun disconnect() {
        try {
            outputStream?.let { stream ->
                try {
                    stream.flush()
                    stream.close()
                } catch (e: Exception) {
                    Log.w(TAG, "Error closing output stream: ${e.message}")
                }
            }
            
            bluetoothSocket?.let { socket ->
                try {
                    socket.close()
                } catch (e: Exception) {
                    Log.w(TAG, "Error closing bluetooth socket: ${e.message}")
                }
            }
            
            outputStream = null
            bluetoothSocket = null
            isInitialized = false
            
            Log.d(TAG, "WoosimLib printer disconnected")
        } catch (e: Exception) {
            Log.e(TAG, "Error disconnecting WoosimLib printer", e)
        } finally {
            outputStream = null
            bluetoothSocket = null
            isInitialized = false
        }
    }
    
    /**
     * Sends ESC @, which resets the printer's modes, then waits 800 ms before marking the printer
     * initialized. Any alignment, size or spacing set before this call is lost. The method returns
     * false without waiting when there is no stream or the write fails.
     */
    suspend fun initializePrinter(): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Initializing printer for 113mm paper...")
            
            // Initialize printer with ESC @
            if (!sendCommand(byteArrayOf(27, 64))) return@withContext false
            delay(800) // 초기화 대기
            
            isInitialized = true
            Log.d(TAG, "Printer initialized successfully for 113mm width")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize printer", e)
            false
        }
    }
    
    
    /**
     * Writes the whole array in one call, flushes, then waits PRINT_DELAY. A null stream yields
     * false through the elvis branch. Only IOException is caught here; any other exception reaches
     * the caller's own catch.
     */
    internal suspend fun sendCommand(command: ByteArray): Boolean = withContext(Dispatchers.IO) {
        try {
            outputStream?.let { stream ->
                stream.write(command)
                stream.flush()
                delay(PRINT_DELAY)
                Log.d(TAG, "Command sent: ${command.size} bytes")
                true
            } ?: false
        } catch (e: IOException) {
            Log.e(TAG, "Failed to send command", e)
            false
        }
    }
    
    
    /**
     * Sends, in order, ESC a for alignment, ESC ! for print mode, optional ESC E 1 for bold, the
     * text bytes, a line feed, and ESC E 0 when bold was set. A failed step returns false at once,
     * which can leave bold on in the printer. Alignment and size are written again on every call,
     * so they are not reset afterwards.
     */
    suspend fun printText(text: String, alignment: Int = 0, textSize: Int = 0, bold: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        try {
            if (!ensureInitialized()) return@withContext false
            
            Log.d(TAG, "Printing text (113mm optimized): $text")
            
            // Set alignment (ESC a n)
            val alignCmd = when (alignment) {
                // ESC a n: 1 centres, 2 right-aligns, and any other value, including negatives,
                // left-aligns.
                1 -> byteArrayOf(27, 97, 1)
                2 -> byteArrayOf(27, 97, 2)
                else -> byteArrayOf(27, 97, 0)
            }
            if (!sendCommand(alignCmd)) return@withContext false
            
            // Set text size (ESC ! n)
            val sizeCmd = when (textSize) {
                // ESC ! mode bits: 32 sets double width, 16 double height, and 48 both, which the
                // test page labels as 2× width, 2× height and 2× size. Any other textSize value
                // sends mode 0.
                1 -> byteArrayOf(27, 33, 32)
                2 -> byteArrayOf(27, 33, 16)
                3 -> byteArrayOf(27, 33, 48)
                else -> byteArrayOf(27, 33, 0)
            }
            if (!sendCommand(sizeCmd)) return@withContext false
            
            // Set bold
            if (bold) {
                if (!sendCommand(byteArrayOf(27, 69, 1))) return@withContext false
            }
            
            // 한글 인코딩: EUC-KR/CP949를 우선 사용
            val textBytes = try {
                // Text whose characters all have codes below 128 goes out as US-ASCII. Otherwise
                // EUC-KR is tried first, then CP949, then UTF-8. String.toByteArray replaces
                // unmappable characters instead of throwing, so the later fallbacks are reached
                // only when Charset.forName itself fails. For example, in EUC-KR "가A" becomes
                // three bytes: two for the Hangul syllable and one for A.
                when {
                    // ASCII only - 영어만 있는 경우
                    text.all { it.code < 128 } -> {
                        Log.d(TAG, "Using ASCII encoding for: $text")
                        text.toByteArray(Charsets.US_ASCII)
                    }
                    // 한글 포함 - 여러 인코딩 시도
                    else -> {
                        Log.d(TAG, "Trying multiple encodings for Korean text: $text")
                        
                        // 1. EUC-KR을 가장 먼저 시도
                        try {
                            val eucKrBytes = text.toByteArray(Charset.forName("EUC-KR"))
                            Log.d(TAG, "Successfully encoded with EUC-KR: ${eucKrBytes.size} bytes")
                            eucKrBytes
                        } catch (e: Exception) {
                            Log.w(TAG, "EUC-KR encoding failed", e)
                            // 2. CP949 시도
                            try {
                                val cp949Bytes = text.toByteArray(Charset.forName("CP949"))
                                Log.d(TAG, "Successfully encoded with CP949: ${cp949Bytes.size} bytes")
                                cp949Bytes
                            } catch (e2: Exception) {
                                Log.w(TAG, "CP949 encoding failed", e2)
                                // 3. UTF-8 fallback
                                text.toByteArray(Charsets.UTF_8)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "All encoding attempts failed, using system default", e)
                text.toByteArray(Charsets.UTF_8)
            }
            // The encoded text is written in one piece and carries no terminator; the separate
            // line feed after it ends the line.
            if (!sendCommand(textBytes)) return@withContext false
            
            // New line
            if (!sendCommand(byteArrayOf(10))) return@withContext false
            
            // Reset bold
            if (bold) {
                // Turning bold off after the line keeps it from carrying over to text printed by
                // later calls.
                if (!sendCommand(byteArrayOf(27, 69, 0))) return@withContext false
            }
            
            Log.d(TAG, "Text printed successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to print text", e)
            false
        }
    }

    /**
     * Print image to thermal printer (compatible interface)
     */
    suspend fun printImage(bitmap: Bitmap): Boolean {
        // Use default settings
        val settings = ImagePrintSettings()
        // The default settings use scale 1.0, threshold 128, no dithering and no advanced
        // processing, so the basic ESC * path in printImageWithSettings handles the image.
        return printImageWithSettings(bitmap, settings)
    }

    /**
     * Print image with advanced processing for optimal thermal printing
     * This method applies sophisticated image processing techniques before printing
     */
    suspend fun printImageWithAdvancedProcessing(
        bitmap: Bitmap,
        settings: ImagePrintSettings
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            if (!ensureInitialized()) {
                Log.e(TAG, "[ADVANCED_PRINT] Printer not initialized")
                return@withContext false
            }

            Log.d(TAG, "[ADVANCED_PRINT] ================================")
            Log.d(TAG, "[ADVANCED_PRINT] Starting advanced image processing")
            Log.d(TAG, "[ADVANCED_PRINT] Original bitmap: ${bitmap.width}${bitmap.height}")

            // Configure advanced processing settings
            val processingSettings = settings.advancedSettings ?: AdvancedImageProcessor.ProcessingSettings(
                edgeStrength = 2.5f,        // 적극적인 선명도 향상
                enableEdgeEnhancement = true,     // 윤곽선 강조
                enableAtkinsonDithering = settings.dithering,
                enableAdaptiveThreshold = true,   // 적응형 임계값
                contrastEnhancement = 0.7f,         // 대비 보정 강도
                adaptiveThreshold = settings.threshold,
                gammaCorrection = 1.5f           // 감마 보정
            )

            // When settings.advancedSettings is null, the defaults built above still take the
            // dithering flag and the threshold from settings; everything else is fixed.
            Log.d(TAG, "[ADVANCED_PRINT] Processing settings: $processingSettings")

            // Apply width scaling first
            val maxWidth = getMaxImageWidthPixels()
            // Unlike the basic path, this scale is not clamped. For example, a maximum of 800 px
            // with widthScale 0.75 asks the processor for 600 px.
            val targetWidth = (maxWidth * settings.widthScale).toInt()

            // Process image with advanced techniques
            val processedBitmap = advancedProcessor.processImageForThermalPrinting(
                bitmap,
                targetWidth,
                processingSettings
            )

            // The printed size comes from the bitmap the processor returns. The mask comes from
            // advancedProcessor.convertToMonochrome, and printMonochromeImage indexes it row-major
            // as y * width + x, with a bounds check for shorter arrays.
            Log.d(TAG, "[ADVANCED_PRINT] Processing completed: ${processedBitmap.width}${processedBitmap.height}")

            // Convert to monochrome with advanced algorithm
            val monoPixels = advancedProcessor.convertToMonochrome(
                processedBitmap,
                settings.threshold
            )

            // Generate and send print commands
            val result = printMonochromeImage(processedBitmap, monoPixels, settings)

            // Clean up
            if (processedBitmap != bitmap) {
                // The processed bitmap is recycled only when it is a different object from the
                // input, so the caller's bitmap is never recycled here.
                processedBitmap.recycle()
            }

            Log.d(TAG, "[ADVANCED_PRINT] Advanced processing print ${if (result) "completed" else "failed"}")
            result

        } catch (e: Exception) {
            Log.e(TAG, "[ADVANCED_PRINT] Exception during advanced processing", e)
            false
        }
    }

    /**
     * Print monochrome image with optimized command generation
     */
    private suspend fun printMonochromeImage(
        bitmap: Bitmap,
        monoPixels: BooleanArray,
        settings: ImagePrintSettings
    ): Boolean {
        // Called only after the caller has run ensureInitialized. It sets left alignment, tries a
        // zero left margin (a failure there only logs), and sets line spacing to 24 before sending
        // the strips.
        val actualWidth = bitmap.width
        val actualHeight = bitmap.height
        Log.d(TAG, "[MONO_PRINT] Printing monochrome image: ${actualWidth}${actualHeight}")

        // Set left alignment
        if (!sendCommand(byteArrayOf(0x1B, 0x61, 0x00))) {
            Log.e(TAG, "[MONO_PRINT] Failed to set left alignment")
            return false
        }

        // Clear any existing left margin setting
        if (!sendCommand(byteArrayOf(0x1B, 0x6C, 0x00))) {
            Log.w(TAG, "[MONO_PRINT] Warning: Failed to set left margin to 0")
            // Continue anyway as this might not be critical
        }

        // Set line spacing
        if (!sendCommand(byteArrayOf(0x1B, 0x33, 0x18))) {
            Log.e(TAG, "[MONO_PRINT] Failed to set line spacing")
            return false
        }

        // Process image in 8-pixel high strips
        val stripHeight = 8
        var y = 0

        // Each pass emits one strip covering rows y to y+7, so the number of strips is height
        // rounded up to a multiple of 8, divided by 8. For a height of 20, the passes start at 0,
        // 8 and 16, and the last strip has only four real rows; its bits 0–3 stay zero.
        while (y < actualHeight) {
            // Start bit image command: ESC * 0 nL nH d1...dn
            val commandList = mutableListOf<Byte>()
            commandList.addAll(listOf<Byte>(0x1B, 0x2A, 0x00)) // ESC * 0

            // Image width in dots (nL nH format)
            val widthLow = (actualWidth and 0xFF).toByte()
            val widthHigh = ((actualWidth shr 8) and 0xFF).toByte()
            commandList.add(widthLow)
            commandList.add(widthHigh)

            // Pack one byte per column; the top pixel of the strip goes into the most significant bit
            for (x in 0 until actualWidth) {
                var byteData = 0

                // Bit 7 takes row y and bit 0 takes row y+7, so the top pixel lands in the most
                // significant bit. A strip with only its top pixel black gives 0x80, and only its
                // bottom pixel gives 0x01.
                for (bit in 0 until 8) {
                    val pixelY = y + (7 - bit)
                    if (pixelY < actualHeight) {
                        val pixelIndex = pixelY * actualWidth + x
                        // Rows past the image bottom and indexes beyond the mask are skipped, so
                        // those bits stay white.
                        if (pixelIndex < monoPixels.size && monoPixels[pixelIndex]) {
                            byteData = byteData or (1 shl bit)
                        }
                    }
                }

                // Each column adds exactly one byte, so a strip command is 5 header bytes, plus
                // width bytes, plus the line feed. For a width of 800 that is 806 bytes.
                commandList.add(byteData.toByte())
            }

            // Line feed at the end of strip
            commandList.add(0x0A)

            // Send the line with error checking
            val lineCommand = commandList.toByteArray()
            // A failed strip aborts the image at once. The strips before it have already printed,
            // and line spacing is not restored.
            if (!sendCommandFast(lineCommand)) {
                Log.e(TAG, "[MONO_PRINT] Failed to send line ${y / stripHeight + 1}")
                return false
            }

            y += stripHeight
        }

        // Reset line spacing to default and add spacing
        sendCommandFast(byteArrayOf(0x1B, 0x32))
        sendCommandFast(byteArrayOf(0x0A, 0x0A))

        Log.d(TAG, "[MONO_PRINT] Monochrome image print completed")
        return true
    }

    /**
     * escCode appears as hex in the log of printImageWithSettings, and description is printed by
     * testSampleImagePrintWithSettings. The strip loops write 0x00 as the ESC * mode byte
     * themselves.
     */
    enum class ImageDensity(val escCode: Byte, val description: String) {
        LOW(0, "60 DPI - ESC * 0 (8-dot single)"),
        NORMAL(1, "120 DPI - ESC * 1 (8-dot double)"),
        HIGH(2, "180 DPI - ESC * 2 (8-dot quad)"),
        VERY_HIGH(3, "240 DPI - ESC * 3 (8-dot CRT)");
    }
    
    /**
     * Initializes if needed, then hands off to printImageWithAdvancedProcessing when
     * useAdvancedProcessing is set, before any validation runs. Otherwise it resizes, thresholds,
     * sets alignment, margin and line spacing, and sends one ESC * strip per eight rows. Any
     * exception, including one from resizing, returns false.
     */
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
                return@withContext printImageWithAdvancedProcessing(bitmap, settings)
            }
            
            // 기본 설정 검증 및 로깅
            if (settings.threshold < 0 || settings.threshold > 255) {
                // This is only a warning. Because luma is never negative, a threshold of 0 or
                // below makes every pixel white. Because luma never exceeds 255, a threshold of
                // 256 or above makes every opaque pixel black.
                Log.w("WoosimLibPrinter", "[IMAGE_PRINT] ⚠️ Warning: Invalid threshold (${settings.threshold}), should be 0-255")
            }
            
            // 극단적 width 스케일 감지 (경고만 남김)
            val widthRatio = settings.widthScale.toFloat()
            // The scale is only checked here for logging; resizeBitmapForPrintWithSettings later
            // clamps it to the range 0.5–1.5.
            if (widthRatio < 0.1f || widthRatio > 2.0f) {
                Log.w("WoosimLibPrinter", "[IMAGE_PRINT] ⚠️ Warning: Extreme width scale (${settings.widthScale}), may cause issues")
            }
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Settings validation passed")
            
            // 리사이즈 후 흑백 변환
            val resizedBitmap = resizeBitmapForPrintWithSettings(bitmap, settings)
            // Width and height are read from the resized bitmap, the same bitmap the mask came
            // from, so the mask length equals width × height and the row-major indexing below
            // lines up.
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
                // A failed margin command is tolerated, and printing goes on with whatever margin
                // the printer already has.
                Log.w("WoosimLibPrinter", "[IMAGE_PRINT] Warning: Failed to set left margin to 0")
            }
            
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Alignment and margins configured")
            
            // 3. 줄 간격 설정
            if (!sendCommand(byteArrayOf(0x1B, 0x33, 0x18))) { // ESC 3 24 (set line spacing to 24)
                // ESC 3 with 0x18 sets line spacing to 24, the value the comment on this command
                // gives. A failure here aborts the image before any strip is sent.
                Log.e("WoosimLibPrinter", "[IMAGE_PRINT] Failed to set line spacing")
                return@withContext false
            }
            
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Starting line-by-line ESC * printing...")
            
            // This is the number of strips, rounded up. For example, a height of 601 gives 76
            // strips, and the last one carries only row 600.
            var totalLines = (height + 7) / 8  // 8픽셀 단위로 라인 계산
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Image size: ${width}x${height}, Total lines: $totalLines")
            
            // ESC * 방식으로 8픽셀 높이씩 처리
            for (y in 0 until height step 8) {
                // A fresh list is built for each strip, so a failure mid-image leaves no partial
                // command buffered.
                val command = mutableListOf<Byte>()
                val currentLine = y / 8 + 1
                val totalLinesCalc = (height + 7) / 8
                
                // ESC * 0x00 모드 사용
                Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Line $currentLine/$totalLinesCalc: Using ESC * 0x00 (safe mode)")
                // ESC * with mode 0 is followed by the two width bytes and then one data byte per
                // column.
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
                        // Because of this reversal, the top row of the strip goes to bit 7. For
                        // example, if only rows y and y+1 are black, the byte is 0xC0.
                        val pixelY = y + (7 - bit)  // 비트 순서를 거꾸로 (8-bit 모드용)
                        if (pixelY < height) {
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
                // The ink figure counts columns that have any black dot, not black pixels. For
                // example, 200 non-zero bytes on an 800-px strip log as 25%.
                Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Line $currentLine: Generated $totalBytes bytes, $blackBytes non-zero bytes (${inkPercentage}% ink)")
                
                // 라인 완료를 위한 마지막 바이트
                command.add(0x0A)  // Line feed 추가
                
                // 명령 크기와 함께 전송
                val commandSize = command.size
                Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Line $currentLine: Sending command (${commandSize} bytes total)")
                
                // sendCommandFast waits 20 ms instead of 50 ms. Over 76 strips that comes to about
                // 1.5 s of waiting rather than 3.8 s.
                if (!sendCommandFast(command.toByteArray())) {
                    Log.e("WoosimLibPrinter", "[IMAGE_PRINT] ❌ Failed to send line $currentLine (${commandSize} bytes)")
                    return@withContext false
                } else {
                    Log.d("WoosimLibPrinter", "[IMAGE_PRINT] ✅ Line $currentLine sent successfully")
                }
            }
            
            // 정리 명령
            sendCommandFast(byteArrayOf(0x1B, 0x32))  // ESC 2 (reset line spacing)
            // The two trailing line feeds run whatever the strip sends returned, but they are
            // reached only when every strip succeeded.
            sendCommandFast(byteArrayOf(0x0A, 0x0A))  // 추가 줄바꿈
            
            Log.d("WoosimLibPrinter", "[IMAGE_PRINT] ✅ ESC * image print completed successfully")
            true
        } catch (e: Exception) {
            Log.e("WoosimLibPrinter", "[IMAGE_PRINT] ❌ Exception during ESC * image print", e)
            false
        }
    }


    /**
     * Fast line send without extra init commands.
     */
    private suspend fun sendCommandFast(command: ByteArray): Boolean = withContext(Dispatchers.IO) {
        // Same write-and-flush as sendCommand, but with a 20 ms pause and no success log. A null
        // stream gives false, and only IOException is caught.
        try {
            outputStream?.run {
                write(command)
                flush()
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
        // The defaults give scale 1.0, threshold 128 and no dithering. This path never delegates
        // to advanced processing, even when settings ask for it.
        return printImageWithColumnMethodAndSettings(bitmap, ImagePrintSettings())
    }
    /**
     * Column Printing Method with custom settings
     * @param bitmap 인쇄할 이미지
     * @param settings 이미지 인쇄 설정
     * @return 성공 시 true
     */
    suspend fun printImageWithColumnMethodAndSettings(bitmap: Bitmap, settings: ImagePrintSettings): Boolean {
        // This path has the same resize, threshold and strip packing as printImageWithSettings.
        // The differences are line spacing 12 instead of 24 and no handoff to advanced processing.
        // The bit order is the same: top pixel in the MSB.
        return withContext(Dispatchers.IO) {
            try {
                if (!ensureInitialized()) {
                    Log.e("WoosimLibPrinter", "[IMAGE_PRINT] Printer not initialized")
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
                    // ESC 3 with 12 sets the line spacing used while the strips print. ESC 2 at
                    // the end restores the printer default.
                    Log.e("WoosimLibPrinter", "[IMAGE_PRINT] Failed to set line spacing")
                    return@withContext false
                }

                // Column Printing method (ESC * 0)
                Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Starting Column printing method...")
                Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Image size: ${width}x${height}, Total lines: ${(height + 7) / 8}")

                // Process image in 8-line vertical chunks for Column Printing method
                for (y in 0 until height step 8) {
                    val lineNum = (y / 8) + 1
                    val totalLines = (height + 7) / 8

                    Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Column Line $lineNum/$totalLines: Using ESC * 0x00 (safe mode)")

                    val commands = mutableListOf<Byte>()

                    // ESC * command header for Column Printing method (8 vertical dots only)
                    commands.addAll(listOf<Byte>(0x1B, 0x2A, 0x00)) // ESC * 0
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
                            // Row y lands in bit 7 and row y+7 in bit 0. Rows past the bottom of
                            // the image stay zero.
                            val pixelY = y + (7 - bit) // MSB → 상단, LSB → 하단
                            if (pixelY < height) {
                                val pixelIndex = pixelY * width + x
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

                    Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Column Line $lineNum: Generated $totalBytes bytes, $blackBytes non-zero bytes (${(blackBytes * 100.0f / totalBytes).toInt()}% ink)")

                    // Add newline after vertical band
                    commands.add(0x0A)

                    val commandSize = commands.size
                    Log.d("WoosimLibPrinter", "[IMAGE_PRINT] Column Line $lineNum: Sending command (${commandSize} bytes total)")

                    // Send command for this vertical band (BULK WRITE + SHORT DELAY)
                    if (!sendCommandFast(commands.toByteArray())) {
                        // On failure, the method returns straight away, without the ESC 2 reset or
                        // the trailing feeds.
                        Log.e("WoosimLibPrinter", "[IMAGE_PRINT] ❌ Failed to send Column line $lineNum (${commandSize} bytes)")
                        return@withContext false
                    }

                    Log.d("WoosimLibPrinter", "[IMAGE_PRINT] ✅ Column Line $lineNum sent successfully")
                }

                // Final line feeds (FAST)
                sendCommandFast(byteArrayOf(0x1B, 0x32))  // ESC 2 (reset line spacing)
                // Both trailing commands run without a result check; their success does not affect
                // the returned true.
                sendCommandFast(byteArrayOf(0x0A, 0x0A))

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
        // Scales to exactly the paper's pixel width and keeps the aspect ratio, so narrow images
        // are enlarged. For example, with a maximum of 800 px, a 400×300 bitmap gives ratio 2.0
        // and becomes 800×600. The new height is truncated toward zero.
        val originalWidth = bitmap.width
        val originalHeight = bitmap.height

        // 설정된 용지 폭에 맞는 최대 픽셀 수 가져오기
        val maxWidth = getMaxImageWidthPixels()

        Log.d("WoosimLibPrinter", "[RESIZE] Original dimensions: ${originalWidth}x${originalHeight}")
        Log.d("WoosimLibPrinter", "[RESIZE] Max width for ${currentPaperWidth.widthMm}mm: ${maxWidth}px")

        // 비율 계산
        val ratio = maxWidth.toFloat() / originalWidth.toFloat()
        val newHeight = (originalHeight * ratio).toInt()

        Log.d("WoosimLibPrinter", "[RESIZE] Scaling with ratio: $ratio")
        Log.d("WoosimLibPrinter", "[RESIZE] Target dimensions: ${maxWidth}x${newHeight}")

        // 크기 변경
        val resizedBitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, newHeight, true)

        Log.d("WoosimLibPrinter", "[RESIZE] ✅ Bitmap resized to fit ${currentPaperWidth.widthMm}mm width")
        Log.d("WoosimLibPrinter", "[RESIZE] Final dimensions: ${resizedBitmap.width}x${resizedBitmap.height}")

        return resizedBitmap
    }


    /**
     * Convert bitmap to monochrome array (true = black, false = white)
     */
    private fun convertToMonochrome(bitmap: Bitmap): BooleanArray {
        // Applies the fixed thresholds from the companion object. A HARDWARE bitmap is first
        // copied to ARGB_8888, because getPixels cannot read hardware-backed pixel memory. The
        // temporary copy is recycled in finally.
        var softwareBitmap = bitmap
        val width = bitmap.width
        val height = bitmap.height
        Log.d(TAG, "[MONOCHROME] Converting ${width}x$height bitmap to monochrome")
        Log.d(TAG, "[MONOCHROME] Original bitmap config: ${bitmap.config}")

        // HARDWARE bitmaps don't allow pixel access, so work on a software copy
        if (bitmap.config == Bitmap.Config.HARDWARE) {
            Log.d(TAG, "[MONOCHROME] Converting HARDWARE bitmap to ARGB_8888")
            softwareBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
        } else {
            Log.d(TAG, "[MONOCHROME] Using bitmap as-is (config: ${bitmap.config})")
        }

        Log.d(TAG, "[MONOCHROME] Extracting pixel data...")
        // Dimensions come from the input bitmap. The software copy has the same size, so the array
        // holds exactly one int per pixel, row by row.
        val pixels = IntArray(width * height)
        softwareBitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        Log.d(TAG, "[MONOCHROME] Extracted ${pixels.size} pixels")

        val monoPixels = BooleanArray(width * height)
        var blackCount = 0
        var whiteCount = 0
        // Sample of gray values (every 1000th pixel) for statistics
        val grayValues = mutableListOf<Int>()

        try {
            Log.d(TAG, "[MONOCHROME] Converting to grayscale and applying threshold...")
            for (i in pixels.indices) {
                val pixel = pixels[i]
                val alpha = Color.alpha(pixel)
                // This is the Rec. 601 luma weighting. Pure red (255, 0, 0) gives 76 and prints
                // black, while pure green gives 149 and prints white.
                val gray = (Color.red(pixel) * 0.299 +
                        Color.green(pixel) * 0.587 +
                        Color.blue(pixel) * 0.114).toInt()

                // Only every 1000th pixel is kept, for the range and average log; the threshold
                // does not depend on these samples.
                if (i % 1000 == 0) {
                    grayValues.add(gray)
                }

                val isBlack = when {
                    // The alpha test comes first, so a transparent black pixel still counts as
                    // white.
                    alpha < PRINTER_ALPHA_THRESHOLD -> false // Transparent = white
                    else -> gray < PRINTER_GRAY_THRESHOLD // true = black, false = white
                }
                monoPixels[i] = isBlack
                if (isBlack) {
                    blackCount++
                } else {
                    whiteCount++
                }
            }

            Log.d(TAG, "[MONOCHROME] Conversion statistics:")
            Log.d(TAG, "[MONOCHROME] - Black pixels: $blackCount (${(blackCount * 100.0f / pixels.size).toInt()}%)")
            Log.d(TAG, "[MONOCHROME] - White pixels: $whiteCount (${(whiteCount * 100.0f / pixels.size).toInt()}%)")

            if (grayValues.isNotEmpty()) {
                val avgGray = grayValues.average().toInt()
                val minGray = grayValues.minOrNull() ?: 0
                val maxGray = grayValues.maxOrNull() ?: 255
                Log.d(TAG, "[MONOCHROME] - Gray value range: $minGray-$maxGray (avg: $avgGray)")
            }

            if (blackCount == 0) {
                Log.w(TAG, "[MONOCHROME] \u26a0\ufe0f Warning: No black pixels found - image might be too light")
            } else if (whiteCount == 0) {
                Log.w(TAG, "[MONOCHROME] \u26a0\ufe0f Warning: No white pixels found - image might be too dark")
            }
        } finally {
            // Release the temporary software copy, if one was made
            if (softwareBitmap != bitmap && !softwareBitmap.isRecycled) {
                // The copy is recycled only when one was actually made, so a caller's software
                // bitmap stays usable.
                Log.d(TAG, "[MONOCHROME] Recycling temporary bitmap")
                softwareBitmap.recycle()
            }
        }

        Log.d(TAG, "[MONOCHROME] \u2705 Monochrome conversion completed")
        return monoPixels
    }

    /**
     * Cut paper
     */
    suspend fun cutPaper(fullCut: Boolean = true): Boolean = withContext(Dispatchers.IO) {
        // Feeds paper by printing six newline characters through printText, whose own line feed
        // makes seven feeds in all. The string is pure ASCII, and textSize 22 selects print mode
        // 0. The method returns true whatever printText returns.
        printText("\n\n\n\n\n\n",PrinterConstants.Alignment.Left,22,false)
        return@withContext true
    }

    /**
     * Print header using current paper width
     */
    suspend fun printHeader(
        storeName: String = "Woosim 프린터 (113mm)",
        showDateTime: Boolean = true,
        delayMs: Int = 0
    ): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            // The optional wait runs before anything is sent, so a caller can space out this
            // header from an earlier job.
            if (delayMs > 0) {
                delay(delayMs.toLong())
            }

            Log.d(TAG, "Printing header for 113mm paper")

            // Store name - large and bold
            if (!printText(storeName, PrinterConstants.Alignment.Left, 24, true)) {
                return@withContext false
            }

            // Date and time
            if (showDateTime) {
                // The timestamp uses the device's current clock and default locale, in
                // year-month-day order with a 24-hour hour and minutes.
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
                if (!printText(timestamp, PrinterConstants.Alignment.Left, 0, false)) {
                    return@withContext false
                }
            }

            // Separator line - wider for 113mm
            val separator = "-".repeat(currentPaperWidth.dashLineLength)
            // The separator length comes from PaperWidth.dashLineLength, so it follows
            // setPaperWidth. The header stops at the first line that fails to print.
            if (!printText(separator, PrinterConstants.Alignment.Left, 0, false)) {
                return@withContext false
            }

            Log.d(TAG, "Header printed successfully for 113mm")
            true

        } catch (e: Exception) {
            Log.e(TAG, "Failed to print header", e)
            false
        }
    }

    /**
     * Print footer using current paper width
     */
    suspend fun printFooter(message: String = "인쇄 완료"): Boolean = withContext(Dispatchers.IO) {
        // Sends a bare line feed, then a centred separator and a centred message, then two more
        // feeds. The feed results are not checked; only the two printText calls can return false.
        // The centred alignment stays set in the printer until the next call sets its own.
        return@withContext try {
            Log.d(TAG, "Printing footer for 113mm paper")

            // Line feed
            sendCommand(byteArrayOf(10))

            // Separator line - wider for 113mm
            val separator = "-".repeat(currentPaperWidth.dashLineLength)
            if (!printText(separator, 1)) {
                return@withContext false
            }

            // Thank you message
            if (!printText(message, 1, 0, false)) {
                return@withContext false
            }

            // Line feed
            for (i in 0..1) {
                sendCommand(byteArrayOf(10))
            }

            Log.d(TAG, "Footer printed successfully for 113mm")
            true

        } catch (e: Exception) {
            Log.e(TAG, "Failed to print footer", e)
            false
        }
    }

    /**
     * Print comprehensive test page for 113mm paper
     * Tests both Korean and English text printing with different sizes and alignments
     */
    suspend fun printTestPage(): Boolean = withContext(Dispatchers.IO) {
        // Calls initializePrinter directly rather than ensureInitialized, so ESC @ and the 800 ms
        // wait happen even when the printer was already initialized. It then runs the header, info
        // lines, the four print modes, the three alignments, the footer and the paper feed. The
        // first false stops the page.
        try {
            Log.d(TAG, "Printing test page for 113mm paper")

            if (!initializePrinter()) return@withContext false

            // Header
            if (!printHeader("WoosimLib 테스트 (113mm 폭)")) return@withContext false

            // Printer information
            if (!printText("프린터 라이브러리: WoosimLib (Fallback)")) return@withContext false
            if (!printText("용지 폭: 113mm (832px @ 203DPI)")) return@withContext false

            // Connection status
            if (!printText("연결 상태: 정상")) return@withContext false

            // Timestamp
            val timestamp = "인쇄 시간: ${System.currentTimeMillis()}"
            // The value printed is raw epoch milliseconds, not a formatted date.
            if (!printText(timestamp)) return@withContext false

            // Korean text test
            if (!printText("한글 출력 테스트: 가나다라마바사아자차카타파하")) return@withContext false

            // English text test
            val testText = "영문 출력 테스트: ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            if (!printText(testText)) return@withContext false

            // Numbers test
            if (!printText("숫자 출력 테스트: 1234567890")) return@withContext false

            // Test different text sizes
            if (!printText("일반 크기 텍스트", 0, 0)) return@withContext false
            if (!printText("2배 너비 텍스트", 0, 1)) return@withContext false
            if (!printText("2배 높이", 0, 2)) return@withContext false
            if (!printText("2배 크기", 0, 3)) return@withContext false

            // Test alignment
            if (!printText("왼쪽 정렬 텍스트", 0)) return@withContext false
            if (!printText("중앙 정렬 텍스트", 1)) return@withContext false
            if (!printText("오른쪽 정렬 텍스트", 2)) return@withContext false

            // Footer
            if (!printFooter("WoosimLib 113mm 테스트 완료")) return@withContext false

            // Cut paper
            if (!cutPaper()) return@withContext false

            Log.d(TAG, "Test page printed successfully for 113mm")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to print test page", e)
            false
        }
    }

    // 프린터 상태 열거형
    enum class PrinterStatus {
        READY,          // 준비 완료
        NOT_INITIALIZED,// 초기화되지 않음
        DISCONNECTED,   // 연결 끊김
        ERROR          // 오류 상태
    }

    // 샘플 이미지 생성 (테스트용)
    fun createSampleImage(width: Int = 200, height: Int = 100): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            isAntiAlias = true
        }

        // 흰색 배경
        canvas.drawColor(Color.WHITE)

        // 검은색 테두리
        paint.color = Color.BLACK
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        canvas.drawRect(2f, 2f, width - 2f, height - 2f, paint)

        // 중앙에 텍스트
        paint.style = Paint.Style.FILL
        paint.textSize = 16f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("TEST IMAGE", width / 2f, 25f, paint)

        // 몇 개의 수직선 추가
        paint.strokeWidth = 1f
        for (i in 1..5) {
            // Integer division happens before the multiply. For a width of 200, 200 / 6 is 33, so
            // the lines sit at x = 33, 66, 99, 132 and 165.
            val x = (width / 6) * i
            canvas.drawLine(x.toFloat(), 35f, x.toFloat(), height - 35f, paint)
        }

        // 하단에 간단한 사각형들
        paint.style = Paint.Style.FILL
        canvas.drawRect(20f, height - 30f, 60f, height - 10f, paint)
        paint.style = Paint.Style.STROKE
        canvas.drawRect(width - 60f, height - 30f, width - 20f, height - 10f, paint)

        Log.d(TAG, "Sample image created: ${width}x${height}")
        return bitmap
    }

    // 테스트용 샘플 이미지 출력 (모든 설정 기본값 사용)
    suspend fun testSampleImagePrint(): Boolean {
        // The defaults go through testSampleImagePrintWithSettings, so the sample uses the basic
        // ESC * path at scale 1.0 and threshold 128.
        val defaultSettings = ImagePrintSettings()
        return testSampleImagePrintWithSettings(defaultSettings)
    }

    // 초기화 상태 확인 및 수행
    private suspend fun ensureInitialized(): Boolean {
        // Only the flag is checked, not the connection. With no socket, initializePrinter's send
        // returns false, and so does every print method that relies on this check.
        if (!isInitialized) {
            Log.w(TAG, "Printer not initialized, initializing now...")
            return initializePrinter()
        }
        return true
    }

    // 프린터 상태 확인
    fun getStatus(): PrinterStatus {
        // The connection is checked before the flag, so a disconnected printer never reports
        // NOT_INITIALIZED. This check produces READY, NOT_INITIALIZED or DISCONNECTED, never
        // ERROR.
        return when {
            outputStream == null || bluetoothSocket == null -> PrinterStatus.DISCONNECTED
            !isInitialized -> PrinterStatus.NOT_INITIALIZED
            else -> PrinterStatus.READY
        }
    }

    /**
     * 샘플 이미지 인쇄 테스트 (설정 적용)
     */
    suspend fun testSampleImagePrintWithSettings(settings: ImagePrintSettings): Boolean = withContext(Dispatchers.IO) {
        // Prints a text summary of the settings, then a generated sample image, then a result
        // line. Only the image result is returned; the text calls' results are ignored. The sample
        // bitmap is created here and recycled here, because neither image path recycles its input.
        try {
            if (!ensureInitialized()) {
                return@withContext false
            }
            
            Log.d(TAG, "\n=== 샘플 이미지 인쇄 테스트 시작 ===")
            Log.d(TAG, "테스트 설정: $settings")
            
            // 테스트 시작 메시지
            printText("샘플 이미지 인쇄 테스트", 1, 1, true) // 가운데 정렬
            
            // 구분선
            printText("=".repeat(40), 1)
            
            // 설정 정보 출력
            printText("📌 적용된 설정값", 0, bold = true)
            // String.format uses the default locale, so the two-decimal scale may print with a
            // comma. The percentage is truncated; for example, 0.756 shows as 0.76 (75%).
            printText("폭 비율: ${String.format("%.2f", settings.widthScale)} (${(settings.widthScale * 100).toInt()}%)")
            printText("임계값: ${settings.threshold}")
            printText("밀도: ${settings.density.description}")
            printText("디더링: ${if (settings.dithering) "사용" else "사용 안함"}")
            printText("고급 처리: ${if (settings.useAdvancedProcessing) "활성화" else "비활성화"}")
            
            // 고급 처리 설정 정보
            val advancedSettings = settings.advancedSettings
            // Detail lines appear only when advanced processing is on and advancedSettings is
            // non-null. When it is null, the fallback settings built in
            // printImageWithAdvancedProcessing are used but not listed.
            if (settings.useAdvancedProcessing && advancedSettings != null) {
                printText("")
                printText("🚀 고급 처리 세부 설정", 0, bold = true)
                printText("슈퍼샘플링: ${if (advancedSettings.enableSupersampling) "활성화 (${advancedSettings.supersamplingFactor}배)" else "비활성화"}")
                printText("란초스 다운샘플링: ${if (advancedSettings.enableLanczosDownsampling) "활성화" else "비활성화"}")
                printText("적응형 임계값: ${if (advancedSettings.enableAdaptiveThreshold) "활성화" else "비활성화"}")
                printText("애킨슨 디더링: ${if (advancedSettings.enableAtkinsonDithering) "활성화" else "비활성화"}")
                printText("엣지 강화: ${if (advancedSettings.enableEdgeEnhancement) "활성화 (${advancedSettings.edgeStrength})" else "비활성화"}")
                printText("감열 최적화: ${if (advancedSettings.enableThermalOptimization) "활성화" else "비활성화"}")
                if (advancedSettings.enableThermalOptimization) {
                    printText("  - 감마 보정: ${advancedSettings.gammaCorrection}")
                    printText("  - 콘트라스트: ${advancedSettings.contrastEnhancement}")
                }
            }
            
            printText("")
            printText("=".repeat(40), 1)
            printText("") // 빈 줄
            
            // 샘플 이미지 생성 및 인쇄
            val sampleWidth = (400 * settings.widthScale).toInt().coerceIn(200, 600)
            // The width is 400 × widthScale, clamped to 200–600, and the height is fixed at 200.
            // For example, scale 1.2 gives 480 px, and scale 2.0 gives 800, which is clamped to
            // 600.
            val sampleBitmap = createSampleImage(sampleWidth, 200)
            
            Log.d(TAG, "샘플 이미지 생성: ${sampleBitmap.width}x${sampleBitmap.height}")
            
            // 설정된 값으로 이미지 인쇄
            val imageSuccess = if (settings.useAdvancedProcessing) {
                // 고급 처리 사용
                printImageWithAdvancedProcessing(sampleBitmap, settings)
            } else {
                // 기본 처리 사용
                printImageWithSettings(sampleBitmap, settings)
            }
            
            // 구분선 및 완료 메시지
            printText("")
            printText("=".repeat(40), 1)
            printText("샘플 테스트 완료", 1, bold = true)
            printText("결과: ${if (imageSuccess) "성공" else "실패"}", 1)
            
            // 메모리 해제
            if (!sampleBitmap.isRecycled) {
                // The check keeps recycle from running twice if the bitmap was already released.
                sampleBitmap.recycle()
            }
            
            Log.d(TAG, "=== 샘플 이미지 인쇄 테스트 완료 (성공: $imageSuccess) ===")
            imageSuccess
        } catch (e: Exception) {
            Log.e(TAG, "Error in sample image print test with settings", e)
            false
        }
    }


    /**
     * Resize bitmap to the printer width scaled by the settings, keeping the aspect ratio
     */
    private fun resizeBitmapForPrintWithSettings(bitmap: Bitmap, settings: ImagePrintSettings): Bitmap {
        // Calculate aspect ratio
        val originalWidth = bitmap.width
        val originalHeight = bitmap.height

        Log.d(TAG, "[RESIZE] Original dimensions: ${originalWidth}x${originalHeight}")
        Log.d(TAG, "[RESIZE] Width scale setting: ${settings.widthScale}")

        // Calculate target width based on scale with safety limits
        val clampedScale = settings.widthScale.coerceIn(0.5f, 1.5f)  // Prevent extreme scaling
        val maxWidth = getMaxImageWidthPixels()
        // The scale is clamped to 0.5–1.5 before use. With a maximum of 800 px, a scale of 0.3
        // becomes 400 px and a scale of 2.0 becomes 1200 px. The 1200 value is above
        // MAX_IMAGE_WIDTH, but it only triggers the warning below.
        val targetWidth = (maxWidth * clampedScale).toInt()

        Log.d(TAG, "[RESIZE] Original scale: ${settings.widthScale}, Clamped: $clampedScale")
        Log.d(TAG, "[RESIZE] Target width: ${targetWidth}px (max: ${maxWidth}px)")

        // Validate target width
        if (targetWidth < MIN_IMAGE_WIDTH) {
            Log.w(TAG, "[RESIZE] \u26a0\ufe0f Warning: Target width very small (${targetWidth}px) - image may be too narrow")
        } else if (targetWidth > MAX_IMAGE_WIDTH) {
            Log.w(TAG, "[RESIZE] \u26a0\ufe0f Warning: Target width very large (${targetWidth}px) - may cause printing issues")
        }

        // Calculate height maintaining aspect ratio
        val ratio = targetWidth.toFloat() / originalWidth
        // The height keeps the source aspect ratio and is truncated. For example, 1600×1200 at a
        // 800-px target gives ratio 0.5 and 800×600, while 1000×333 gives 266.
        val newHeight = (originalHeight * ratio).toInt()

        Log.d(TAG, "[RESIZE] Scaling with ratio: $ratio")
        Log.d(TAG, "[RESIZE] Target dimensions: ${targetWidth}x${newHeight}")

        // Create resized bitmap
        val resizedBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, newHeight, true)

        Log.d(TAG, "[RESIZE] \u2705 Bitmap resized with settings")
        Log.d(TAG, "[RESIZE] Final dimensions: ${resizedBitmap.width}x${resizedBitmap.height}")

        return resizedBitmap
    }

    /**
     * Convert bitmap to monochrome pixel array with custom settings
     */
    private fun convertToMonochromeWithSettings(bitmap: Bitmap, settings: ImagePrintSettings): BooleanArray {
        // Works like convertToMonochrome, except that the threshold comes from settings and
        // optional position-based jitter is applied. It returns true for black, row-major, with
        // length width × height.
        Log.d(TAG, "[MONOCHROME] Converting ${bitmap.width}x${bitmap.height} bitmap with settings")
        Log.d(TAG, "[MONOCHROME] Threshold: ${settings.threshold}, Dithering: ${settings.dithering}")
        Log.d(TAG, "[MONOCHROME] Original bitmap config: ${bitmap.config}")

        // Ensure bitmap is software bitmap (ARGB_8888) for pixel access
        val softwareBitmap = if (bitmap.config == Bitmap.Config.HARDWARE) {
            Log.d(TAG, "[MONOCHROME] Converting HARDWARE bitmap to ARGB_8888")
            bitmap.copy(Bitmap.Config.ARGB_8888, false)
        } else {
            Log.d(TAG, "[MONOCHROME] Using bitmap as-is (config: ${bitmap.config})")
            bitmap
        }

        // Dimensions are read from the input. A HARDWARE copy has the same size, so getPixels
        // fills the array exactly.
        val width = bitmap.width
        val height = bitmap.height

        // Get pixel array from software bitmap
        Log.d(TAG, "[MONOCHROME] Extracting pixel data...")
        val pixels = IntArray(width * height)
        softwareBitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        Log.d(TAG, "[MONOCHROME] Extracted ${pixels.size} pixels")

        // Convert to monochrome using custom settings
        val monoPixels = BooleanArray(width * height)
        var blackCount = 0
        var whiteCount = 0
        var grayValues = mutableListOf<Int>()

        try {
            // Use settings-specific parameters
            val threshold = settings.threshold

            Log.d(TAG, "[MONOCHROME] Converting with threshold $threshold...")

            for (i in pixels.indices) {
                val pixel = pixels[i]
                val alpha = Color.alpha(pixel)
                val red = Color.red(pixel)
                val green = Color.green(pixel)
                val blue = Color.blue(pixel)

                // Standard luminance formula
                val grayValue = (0.299 * red + 0.587 * green + 0.114 * blue).toInt()

                // Collect gray values for analysis (sample every 1000th pixel)
                if (i % 1000 == 0) {
                    grayValues.add(grayValue)
                }

                // Handle transparency - treat transparent as white
                monoPixels[i] = if (alpha < PRINTER_ALPHA_THRESHOLD) {
                    false // Transparent pixels are white (not black)
                } else {
                    // Threshold with optional dithering
                    val isBlack = if (settings.dithering) {
                        // Near the threshold, shift it by a small position-based offset
                        if (Math.abs(grayValue - settings.threshold) < 32) {
                            // The noise cycles through −2, −1, 0 and 1 along the flat pixel index.
                            // It is used only within 32 of the threshold. With threshold 128 and
                            // gray 127, index i % 4 == 0 gives 127 < 126, which is white, while i
                            // % 4 == 3 gives 127 < 129, which is black. When the width is not a
                            // multiple of 4, the cycle carries over from one row into the next.
                            val noise = (i % 4) - 2
                            grayValue < settings.threshold + noise
                        } else {
                            grayValue < settings.threshold
                        }
                    } else {
                        // Simple threshold
                        grayValue < settings.threshold
                    }
                    isBlack
                }

                // These counts drive only the statistics and the all-black or all-white warnings;
                // the mask is already final.
                if (monoPixels[i]) {
                    blackCount++
                } else {
                    whiteCount++
                }
            }

            // Report statistics for debugging
            Log.d(TAG, "[MONOCHROME] Conversion statistics (threshold: ${settings.threshold}):")
            Log.d(TAG, "[MONOCHROME] - Black pixels: $blackCount (${(blackCount * 100.0f / pixels.size).toInt()}%)")
            Log.d(TAG, "[MONOCHROME] - White pixels: $whiteCount (${(whiteCount * 100.0f / pixels.size).toInt()}%)")

            // Gray value analysis
            if (grayValues.isNotEmpty()) {
                val avgGray = grayValues.average().toInt()
                val minGray = grayValues.minOrNull() ?: 0
                val maxGray = grayValues.maxOrNull() ?: 255

                Log.d(TAG, "[MONOCHROME] - Gray value range: $minGray-$maxGray (avg: $avgGray)")
            }

            // Validate threshold effectiveness
            if (blackCount == 0) {
                Log.w(TAG, "[MONOCHROME] \u26a0\ufe0f Warning: No black pixels found - threshold might be too low (${settings.threshold})")
            } else if (whiteCount == 0) {
                Log.w(TAG, "[MONOCHROME] \u26a0\ufe0f Warning: No white pixels found - threshold might be too high (${settings.threshold})")
            }
        } finally {
            // Clean up temporary bitmap if we created one
            if (softwareBitmap != bitmap && !softwareBitmap.isRecycled) {
                // Recycling happens only for the copy made from a HARDWARE bitmap; the resized
                // bitmap passed in by the caller is left alone.
                Log.d(TAG, "[MONOCHROME] Recycling temporary bitmap")
                softwareBitmap.recycle()
            }
        }

        Log.d(TAG, "[MONOCHROME] \u2705 Monochrome conversion completed with settings")
        return monoPixels
    }


    /**
     * Image print settings
     */
    data class ImagePrintSettings(
        val widthScale: Float = 1.0f,        // Width scaling for resize
        val threshold: Int = 128,            // Monochrome threshold
        val density: ImageDensity = ImageDensity.NORMAL,
        val dithering: Boolean = false,      // Optional dithering
        val useAdvancedProcessing: Boolean = false,  // Enhanced image processing option
        val advancedSettings: AdvancedImageProcessor.ProcessingSettings? = null
    )
}
