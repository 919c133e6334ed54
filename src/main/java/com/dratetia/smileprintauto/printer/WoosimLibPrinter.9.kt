package com.dratetia.smileprintauto.printer

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log

// This file shows part of the WoosimLibPrinter class. This part holds the image
// helpers that resize a bitmap and convert it to monochrome, plus the nested
// types for image settings, density and printer status.
// Declared elsewhere in the class and used here:
//   private fun getMaxImageWidthPixels(): Int
class WoosimLibPrinter {

    companion object {
        private const val TAG = "WoosimLibPrinter"

        // Image width limits
        private const val MIN_IMAGE_WIDTH = 200
        private const val MAX_IMAGE_WIDTH = 900
    }

    // Status enum
    enum class PrinterStatus {
        READY,
        NOT_INITIALIZED,
        DISCONNECTED,
        ERROR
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
        // The scale is limited to 0.5 to 1.5, so the target can still be up to half again wider
        // than the max width. A max width of 600 at scale 1.5 gives 900.
        val targetWidth = (maxWidth * clampedScale).toInt()

        Log.d(TAG, "[RESIZE] Original scale: ${settings.widthScale}, Clamped: $clampedScale")
        Log.d(TAG, "[RESIZE] Target width: ${targetWidth}px (max: ${maxWidth}px)")

        // Validate target width
        if (targetWidth < MIN_IMAGE_WIDTH) {
            // These checks only warn; the target width is used unchanged.
            Log.w(TAG, "[RESIZE] \u26a0\ufe0f Warning: Target width very small (${targetWidth}px) - image may be too narrow")
        } else if (targetWidth > MAX_IMAGE_WIDTH) {
            Log.w(TAG, "[RESIZE] \u26a0\ufe0f Warning: Target width very large (${targetWidth}px) - may cause printing issues")
        }

        // Calculate height maintaining aspect ratio
        val ratio = targetWidth.toFloat() / originalWidth
        // Height follows the width ratio and is truncated. A 1200x800 image sized to 600 px gives
        // a ratio of 0.5 and a height of 400.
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
        Log.d(TAG, "[MONOCHROME] Converting ${bitmap.width}x${bitmap.height} bitmap with settings")
        Log.d(TAG, "[MONOCHROME] Threshold: ${settings.threshold}, Dithering: ${settings.dithering}")
        Log.d(TAG, "[MONOCHROME] Original bitmap config: ${bitmap.config}")

        // Ensure bitmap is software bitmap (ARGB_8888) for pixel access
        val softwareBitmap = if (bitmap.config == Bitmap.Config.HARDWARE) {
            Log.d(TAG, "[MONOCHROME] Converting HARDWARE bitmap to ARGB_8888")
            // HARDWARE bitmaps cannot be read with getPixels, so a readable ARGB_8888 copy is made
            // first.
            bitmap.copy(Bitmap.Config.ARGB_8888, false)
        } else {
            Log.d(TAG, "[MONOCHROME] Using bitmap as-is (config: ${bitmap.config})")
            bitmap
        }

        // Dimensions come from the source bitmap; the copy has the same size, so the pixel buffer
        // fits either one.
        val width = bitmap.width
        val height = bitmap.height

        // Get pixel array from software bitmap
        Log.d(TAG, "[MONOCHROME] Extracting pixel data...")
        // Pixels are row-major, so index i is y * width + x.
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
                val alphaValue = alpha

                // Collect gray values for analysis (sample every 1000th pixel)
                if (i % 1000 == 0) {
                    grayValues.add(grayValue)
                }

                // Handle transparency - treat transparent as white
                monoPixels[i] = if (alphaValue < 128) {
                    false // Transparent pixels are white (not black)
                } else {
                    // Threshold with optional dithering
                    val isBlack = if (settings.dithering) {
                        // Near the threshold, shift it by a small position-based offset
                        if (Math.abs(grayValue - settings.threshold) < 32) {
                            // The offset runs -2, -1, 0, 1 as the index repeats mod 4. With
                            // threshold 128, a gray value of 127 at i % 4 == 0 is compared with
                            // 126 and prints white. The same value at i % 4 == 3 is compared with
                            // 129 and prints black.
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
                Log.d(TAG, "[MONOCHROME] Recycling temporary bitmap")
                softwareBitmap.recycle()
            }
        }

        Log.d(TAG, "[MONOCHROME] \u2705 Monochrome conversion completed with settings")
        return monoPixels
    }

    /**
     * Image density settings for 8-dot printers
     */
    enum class ImageDensity(val escCode: Byte, val description: String) {
        LOW(0x00, "60 DPI - ESC * 0 (8-dot single)"),
        NORMAL(0x01, "120 DPI - ESC * 1 (8-dot double)"),
        HIGH(0x02, "180 DPI - ESC * 2 (8-dot quad)"),
        VERY_HIGH(0x03, "240 DPI - ESC * 3 (8-dot CRT)")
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
