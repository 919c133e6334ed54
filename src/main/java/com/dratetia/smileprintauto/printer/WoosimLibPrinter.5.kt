package com.dratetia.smileprintauto.printer

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// This file shows part of the WoosimLibPrinter class. This part converts a bitmap to
// monochrome and prints the header, the footer and the paper cut. The other parts of the
// class are declared elsewhere. Members declared elsewhere and used here:
//   suspend fun sendCommand(command: ByteArray): Boolean
//   suspend fun printText(text: String, alignment: Int, textSize: Int, bold: Boolean): Boolean
class WoosimLibPrinter {

    companion object {
        private const val TAG = "WoosimLibPrinter"

        // Threshold for converting to monochrome
        private const val PRINTER_ALPHA_THRESHOLD = 128
        private const val PRINTER_GRAY_THRESHOLD = 128
    }

    private var currentPaperWidth: PaperWidth = PaperWidth.WIDTH_113MM

    /**
     * Convert bitmap to monochrome array (true = black, false = white)
     */
    private fun convertToMonochrome(bitmap: Bitmap): BooleanArray {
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
        // Row-major layout: pixel (x, y) is at index y * width + x, and monoPixels uses the same
        // indexing.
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
                // Rec. 601 luma weights, truncated to 0..255. For example, pure red (255,0,0)
                // gives 76, which is below the threshold and prints black.
                val gray = (Color.red(pixel) * 0.299 +
                        Color.green(pixel) * 0.587 +
                        Color.blue(pixel) * 0.114).toInt()

                // Samples indices 0, 1000, 2000 and so on. Index 0 is always taken, so the list is
                // non-empty whenever the bitmap has pixels.
                if (i % 1000 == 0) {
                    grayValues.add(gray)
                }

                val isBlack = when {
                    // Any pixel below half opacity prints white whatever its color, so transparent
                    // margins never print as black.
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
        // Feeds six blank lines at size 22. The printText result is not checked and fullCut is not
        // read, so this returns true.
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
            // The delay happens before anything is sent, so a cancelled coroutine prints nothing.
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
                // A new formatter is built on each call, giving 24-hour time to the minute in the
                // device locale.
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
                if (!printText(timestamp, PrinterConstants.Alignment.Left, 0, false)) {
                    return@withContext false
                }
            }

            // Separator line - wider for 113mm
            val separator = "-".repeat(currentPaperWidth.dashLineLength)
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
}
