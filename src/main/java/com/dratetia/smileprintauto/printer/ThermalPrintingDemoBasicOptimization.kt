/*
 * Prints a header comparing the original and optimized bitmap sizes and the compression ratio,
 * then prints the optimized bitmap with default image settings, returning whether printing
 * succeeded. The optimized result is recycled whether printing returns or throws. Any exception
 * raised by optimizing, header printing or image printing is logged and yields false.
 */
package com.dratetia.smileprintauto.printer

import android.graphics.Bitmap
import android.util.Log

import kotlinx.coroutines.CoroutineScope

/**
 * 기본 이미지 최적화 데모
 */
class ThermalPrintingDemoBasicOptimization(
    private val originalBitmap: Bitmap,
    private val demo: ThermalPrintingDemo
) {

    suspend operator fun invoke(coroutineScope: CoroutineScope): Boolean {
        return try {
            val optimizedResult = originalBitmap.optimizeForWSPi450()

            demo.printer.printText("🔧 WSP-i450 최적화 데모", 1, 1, true)
            demo.printer.printText("=".repeat(40), 1)
            demo.printer.printText("원본: ${originalBitmap.width}x${originalBitmap.height}")
            demo.printer.printText("최적화: ${optimizedResult.finalWidth}x${optimizedResult.finalHeight}")
            // A ratio of 2.345 is printed as "2.3:1".
            demo.printer.printText("압축비: ${String.format("%.1f", optimizedResult.compressionRatio)}:1")
            demo.printer.printText("")

            val settings = WoosimLibPrinter.ImagePrintSettings()
            val success = try {
                demo.printer.printImageWithSettings(optimizedResult.optimizedBitmap, settings)
            } catch (e: Exception) {
                // Releases the optimized bitmap before rethrowing, so a failed print still frees
                // it; the outer catch then logs and returns false.
                optimizedResult.recycle()
                throw e
            }

            optimizedResult.recycle()

            Log.d("ThermalPrintingDemo", "기본 최적화 데모 ${if (success) "성공" else "실패"}")
            success

        } catch (e: Exception) {
            Log.e("ThermalPrintingDemo", "기본 최적화 데모 실패", e)
            false
        }
    }
}
