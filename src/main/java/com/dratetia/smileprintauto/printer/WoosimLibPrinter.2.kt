package com.dratetia.smileprintauto.printer

import android.graphics.Bitmap
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WoosimLibPrinter {

    // Advanced image processor for enhanced image quality
    private val advancedProcessor = AdvancedImageProcessor()

    /**
     * Print image to thermal printer (compatible interface)
     */
    suspend fun printImage(bitmap: Bitmap): Boolean {
        // Use default settings
        val settings = ImagePrintSettings()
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
                enableSharpening = true,
                sharpeningStrength = 2.5f,        // 적극적인 선명도 향상
                enableNoiseReduction = true,
                enableEdgeEnhancement = true,     // 윤곽선 강조
                enableDithering = settings.dithering,
                enableAdaptiveThreshold = true,   // 적응형 임계값
                enableContrastEnhancement = true, // 대비 향상
                contrastStrength = 0.7f,         // 대비 보정 강도
                brightnessAdjustment = 1.3f,     // 밝기 30% 증가
                globalThreshold = settings.threshold,
                gammaCorrection = 1.5f           // 감마 보정
            )

            Log.d(TAG, "[ADVANCED_PRINT] Processing settings: $processingSettings")

            // Apply width scaling first
            val maxWidth = getMaxImageWidthPixels()
            val targetWidth = (maxWidth * settings.widthScale).toInt()

            // Process image with advanced techniques
            val processedBitmap = advancedProcessor.processImageForThermalPrinting(
                bitmap,
                targetWidth,
                processingSettings
            )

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
        val actualWidth = bitmap.width
        val actualHeight = bitmap.height
        Log.d(TAG, "[MONO_PRINT] Printing monochrome image: ${actualWidth}${actualHeight}")

        // Set left alignment
        if (!sendCommand(byteArrayOf())) {
            Log.e(TAG, "[MONO_PRINT] Failed to set left alignment")
            return false
        }

        // Clear any existing left margin setting
        if (!sendCommand(byteArrayOf())) {
            Log.w(TAG, "[MONO_PRINT] Warning: Failed to set left margin to 0")
            // Continue anyway as this might not be critical
        }

        // Set line spacing
        if (!sendCommand(byteArrayOf())) {
            Log.e(TAG, "[MONO_PRINT] Failed to set line spacing")
            return false
        }

        // Process image in 8-pixel high strips
        val stripHeight = 8
        var y = 0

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

                for (bit in 0 until 8) {
                    val pixelY = y + (7 - bit)
                    if (pixelY < actualHeight) {
                        val pixelIndex = pixelY * actualWidth + x
                        if (pixelIndex < monoPixels.size && monoPixels[pixelIndex]) {
                            byteData = byteData or (1 shl bit)
                        }
                    }
                }

                commandList.add(byteData.toByte())
            }

            // Line feed at the end of strip
            commandList.add(0x0A)

            // Send the line with error checking
            val lineCommand = commandList.toByteArray()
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

    companion object {
        private const val TAG = "WoosimLibPrinter"
    }
}
