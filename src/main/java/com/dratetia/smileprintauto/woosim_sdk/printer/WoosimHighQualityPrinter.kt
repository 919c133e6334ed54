package com.dratetia.smileprintauto.woosim_sdk.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.util.Log
import com.woosim.printer.WoosimCmd
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class WoosimHighQualityPrinter(
    private val outputStream: OutputStream,
    private val context: Context? = null,
    private val paperWidthMm: Int = 113
) {

    companion object {
        private const val TAG = "WoosimHighQualityPrinter"
        private const val PRINTER_WIDTH_4INCH = 832  // 4인치 프린터의 최대 픽셀 너비
        private const val PRINTER_WIDTH_113MM = 800  // 113mm 프린터의 픽셀 너비
        private const val PRINTER_WIDTH_80MM = 640  // 80mm 프린터의 픽셀 너비
    }

    // 동적 프린터 너비 (용지 크기에 따라 결정)
    private val printerWidth: Int = if (paperWidthMm == 80) PRINTER_WIDTH_80MM else PRINTER_WIDTH_113MM

    init {
        Log.d(TAG, "=== WoosimHighQualityPrinter 초기화 ===")
        Log.d(TAG, "용지 폭: ${paperWidthMm}mm")
        Log.d(TAG, "프린터 픽셀 너비: ${printerWidth}px")
        Log.d(TAG, "======================================")
    }

    /**
     * 고화질 BMP 이미지 출력
     */
    suspend fun printHighQualityBMP(
        bitmap: Bitmap,
        options: BmpPrintOptions = BmpPrintOptions()
    ): Boolean = withContext(Dispatchers.IO) {
        // Scaling, per-pixel dithering and stream writes all block, so they run on the IO
        // dispatcher rather than the caller's thread.
        printHighQualityBMPBlock(bitmap, options, this@WoosimHighQualityPrinter)
    }

    /**
     * 이미지 전처리 (크기 조정, 품질 개선)
     */
    private fun preprocessImage(original: Bitmap, options: BmpPrintOptions): Bitmap {
        Log.d(TAG, "=== preprocessImage 시작 ===")
        Log.d(TAG, "원본 크기: ${original.width}x${original.height}")
        Log.d(TAG, "useMaxWidth: ${options.useMaxWidth}")
        Log.d(TAG, "customWidth: ${options.customWidth}")

        var processedBitmap = scaleImage(original, options.useMaxWidth, options.customWidth)

        if (options.enhanceQuality) {
            val enhancedBitmap = enhanceImageQuality(processedBitmap, options)
            if (enhancedBitmap != processedBitmap) {
                processedBitmap.recycle()
                processedBitmap = enhancedBitmap
            }
        }

        val monochromeBitmap = convertToMonochrome(processedBitmap, options)
        if (monochromeBitmap != processedBitmap) {
            processedBitmap.recycle()
        }

        return monochromeBitmap
    }

    /**
     * 이미지 스케일 조정 (비율 유지)
     */
    private fun scaleImage(original: Bitmap, useMaxWidth: Boolean, customWidth: Int = 0): Bitmap {
        Log.d(TAG, "=== 이미지 크기 조정 시작 ===")
        Log.d(TAG, "원본 크기: ${original.width}x${original.height}")
        Log.d(TAG, "useMaxWidth: $useMaxWidth, customWidth: $customWidth")
        Log.d(TAG, "프린터 너비: $printerWidth (paperWidthMm: ${paperWidthMm}mm)")

        // 사용자가 최대폭을 요청한 경우 조건을 무시하고 무조건 스케일링 수행
        if (useMaxWidth) {
            Log.d(TAG, "useMaxWidth=true: 프린터 너비($printerWidth)로 강제 조정")
            Log.d(TAG, "80mm 모드 확인: paperWidthMm=$paperWidthMm, printerWidth=$printerWidth")
        } else {
            // 원본이 프린터 너비보다 작으면 스케일링 불필요 (커스텀 폭이 없는 경우에만)
            if (original.width <= printerWidth && customWidth == 0) {
                Log.d(TAG, "원본 크기가 프린터 너비 이내이므로 크기 조정 생략")
                Log.d(TAG, "=== 이미지 크기 조정 완료 (원본 유지) ===")
                return original
            }
        }

        // customWidth takes priority over useMaxWidth, and every branch is capped at printerWidth.
        // For example, a 1200x900 image with no options becomes 800x600, or 640x480 on 80mm paper.
        val targetWidth = when {
            customWidth > 0 -> minOf(customWidth, printerWidth)  // 지정된 폭 (프린터 최대 폭 제한)
            useMaxWidth -> printerWidth        // 프린터 최대 폭 (113mm: 800px, 80mm: 640px)
            else -> minOf(original.width, printerWidth)    // 원본 크기 또는 최대 너비
        }

        Log.d(TAG, "목표 너비: $targetWidth")

        // 비율 유지하며 스케일 계산 (가로세로 같은 비율로 적용)
        val scaleX = targetWidth.toFloat() / original.width
        val scaleY = scaleX  // 동일한 비율 적용
        // The height is truncated, not rounded. Scaling 1000x333 to 800 gives 0.8*333 = 266.4,
        // which becomes 266.
        val targetHeight = (original.height * scaleY).toInt()

        Log.d(TAG, "스케일 X: $scaleX, 스케일 Y: $scaleY")
        Log.d(TAG, "계산된 목표 크기: ${targetWidth}x${targetHeight}")

        val scaledBitmap = Bitmap.createScaledBitmap(original, targetWidth, targetHeight, true)

        Log.d(TAG, "실제 생성된 스케일된 비트맵 크기: ${scaledBitmap.width}x${scaledBitmap.height}")

        // 높이 검증
        val expectedHeight = (original.height * scaleX).toInt()
        if (scaledBitmap.height != expectedHeight) {
            Log.w(TAG, "*** 경고: 높이 불일치! 예상: $expectedHeight, 실제: ${scaledBitmap.height} ***")
        } else {
            Log.d(TAG, "✓ 높이 검증 통과: 예상값과 실제값 일치")
        }

        Log.d(TAG, "=== 이미지 크기 조정 완료 ===")
        return scaledBitmap
    }

    /**
     * 이미지 품질 개선
     */
    private fun enhanceImageQuality(bitmap: Bitmap, options: BmpPrintOptions): Bitmap {
        // 하드웨어 비트맵은 캔버스에 그릴 수 없으므로 ARGB_8888 사용
        val config = when (bitmap.config) {
            null, Bitmap.Config.HARDWARE -> Bitmap.Config.ARGB_8888
            else -> bitmap.config ?: Bitmap.Config.ARGB_8888
        }
        val enhanced = Bitmap.createBitmap(bitmap.width, bitmap.height, config)

        val canvas = Canvas(enhanced)
        val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
            isDither = true
        }

        // Each of R, G and B becomes contrast*value + brightness, clamped to 0..255, and alpha is
        // unchanged. With contrast 1.2 and brightness -10, a value of 100 becomes 110. Contrast
        // scales from 0, not from mid-gray.
        val colorMatrix = ColorMatrix().apply {
            val contrast = options.contrastLevel
            val brightness = options.brightnessOffset

            // 대비 및 밝기 조정
            set(floatArrayOf(
                contrast, 0f, 0f, 0f, brightness,
                0f, contrast, 0f, 0f, brightness,
                0f, 0f, contrast, 0f, brightness,
                0f, 0f, 0f, 1f, 0f
            ))
        }

        paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)

        return enhanced
    }

    /**
     * 흑백 변환 및 디더링
     */
    private fun convertToMonochrome(bitmap: Bitmap, options: BmpPrintOptions): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        // RGB_565 has no alpha channel. The gray result of the draw below is the only input to
        // thresholding.
        val monochrome = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

        val canvas = Canvas(monochrome)
        val paint = Paint()

        // 그레이스케일 변환
        val colorMatrix = ColorMatrix().apply {
            setSaturation(0f)
        }
        paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)

        // 디더링 적용 (선택적)
        if (options.enableDithering) {
            applyFloydSteinbergDithering(monochrome, options.threshold)
        } else {
            // 단순 임계값 적용
            applyThreshold(monochrome, options.threshold)
        }

        return monochrome
    }

    /**
     * Floyd-Steinberg 디더링
     */
    private fun applyFloydSteinbergDithering(bitmap: Bitmap, threshold: Int) {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        // 디더링 알고리즘 (간소화된 버전)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val index = y * width + x
                val pixel = pixels[index]
                // Only the red byte is read as gray. This works because the saturation-0 filter
                // made R, G and B equal. RGB_565 keeps 5 bits of red, so gray moves in steps of
                // about 8.
                val gray = (pixel shr 16) and 0xFF  // Red 채널 사용 (그레이스케일)

                val newPixel = if (gray < threshold) Color.BLACK else Color.WHITE
                // The error is what the chosen black or white lost. For example, gray 100 with
                // threshold 128 becomes black, so the error is +100 and the right neighbour gets
                // 100*7/16 = 43. Integer division truncates, so a little error is dropped at each
                // step.
                val error = gray - if (newPixel == Color.BLACK) 0 else 255

                // The pixel is set before its error spreads. Later reads only reach right and
                // lower neighbours, which have not been thresholded yet.
                pixels[index] = newPixel

                // 오차 확산
                if (x + 1 < width) {
                    // The weights 7, 3, 5 and 1 over 16 go only to unvisited pixels, right and one
                    // row down. This keeps the single forward pass correct.
                    distributeError(pixels, width, height, x + 1, y, error * 7 / 16)
                }
                if (y + 1 < height) {
                    if (x > 0) {
                        distributeError(pixels, width, height, x - 1, y + 1, error * 3 / 16)
                    }
                    distributeError(pixels, width, height, x, y + 1, error * 5 / 16)
                    if (x + 1 < width) {
                        distributeError(pixels, width, height, x + 1, y + 1, error * 1 / 16)
                    }
                }
            }
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    /**
     * 단순 임계값 적용
     */
    private fun applyThreshold(bitmap: Bitmap, threshold: Int) {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        for (i in pixels.indices) {
            val pixel = pixels[i]
            val gray = (pixel shr 16) and 0xFF
            pixels[i] = if (gray < threshold) Color.BLACK else Color.WHITE
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    /**
     * 오차 분산
     */
    private fun distributeError(pixels: IntArray, width: Int, height: Int, x: Int, y: Int, error: Int) {
        if (x >= 0 && x < width && y >= 0 && y < height) {
            val index = y * width + x
            val pixel = pixels[index]
            val gray = (pixel shr 16) and 0xFF

            // Accumulated error can push gray outside 0..255. Clamping keeps it a valid channel
            // value, so Color.rgb does not bleed into other channels.
            val newGray = maxOf(0, minOf(255, gray + error))
            // Neighbours are written back as equal R, G and B, so the red-channel read at 212
            // still gives their gray.
            pixels[index] = Color.rgb(newGray, newGray, newGray)
        }
    }

    private fun isOutputStreamValid(): Boolean {
        return try {
            outputStream != null
        } catch (e: Exception) {
            Log.e(TAG, "출력 스트림 유효성 확인 실패", e)
            false
        }
    }

    private suspend fun safeInitializePrinter(): Boolean {
        return try {
            Log.d(TAG, "안전한 프린터 초기화 시작...")

            // 출력 스트림 유효성 확인
            if (!isOutputStreamValid()) {
                Log.e(TAG, "출력 스트림이 유효하지 않음")
                // This return leaves the whole function from inside the try, so the success log
                // and the delay are skipped.
                return false
            }

            // 프린터 초기화
            safeWrite(WoosimCmd.initPrinter()) ?: return false

            // 초기화 후 대기
            delay(1000L)

            Log.d(TAG, "안전한 프린터 초기화 완료")
            true
        } catch (e: Exception) {
            Log.e(TAG, "안전한 프린터 초기화 실패", e)
            false
        }
    }

}
