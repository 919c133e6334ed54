package com.dratetia.smileprintauto.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.net.Uri
import android.util.Log
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 우심(Woosim) 프린터 전용 고품질 출력 시스템
 */
class WoosimHighQualityPrinter(
    private val outputStream: OutputStream,
    private val context: Context? = null,
    private val paperWidthMm: Int = 113  // 용지 폭 (mm)
) {
    companion object {
        private const val TAG = "WoosimHighQualityPrinter"

        // 용지 폭별 프린터 픽셀 너비
        private const val PRINTER_WIDTH_113MM = 800  // 113mm 용지: 800픽셀
        private const val PRINTER_WIDTH_4INCH = 832  // 4인치 용지: 832픽셀
        private const val PRINTER_WIDTH_80MM = 600   // 80mm 용지: 600픽셀
    }

    private val printerWidth: Int

    init {
        // 선택된 용지 폭에 따라 프린터 픽셀 너비 설정
        printerWidth = if (paperWidthMm == 80) {
            PRINTER_WIDTH_80MM
        } else {
            PRINTER_WIDTH_113MM
        }
        Log.d(TAG, "=== WoosimHighQualityPrinter 초기화 ===")
        Log.d(TAG, "용지 폭: ${paperWidthMm}mm")
        Log.d(TAG, "프린터 픽셀 너비: ${printerWidth}px")
        Log.d(TAG, "======================================")
    }

    /**
     * 고품질 BMP 인쇄
     */
    suspend fun printHighQualityBMP(
        bitmap: Bitmap,
        options: BmpPrintOptions = BmpPrintOptions(),
        overlayPrint: Boolean = false,
        titlePrintEnabled: Boolean = false,
        serviceName: String = "",  // 서비스명 (제목으로 출력)
        logoImage: Bitmap? = null,
        printDateTime: Boolean = false,
        imageUri: Uri? = null
    ): Boolean =
        withContext(Dispatchers.IO) {
            // Any failure, including a write IOException, makes the call return false instead of
            // throwing.
            try {
                if (!isOutputStreamValid()) {
                    Log.e(TAG, "출력 스트림이 유효하지 않습니다.")
                    return@withContext false
                }

                // 1. 이미지 전처리 (크기 조정, 품질 향상, 이진화)
                val monochrome = preprocessImage(bitmap, options)

                val width = monochrome.width
                val height = monochrome.height
                // Each row is rounded up to whole bytes, so 801 pixels need 101 bytes. The spare
                // bits stay 0, which prints white.
                val widthBytes = (width + 7) / 8
                val pixels = IntArray(width * height)
                monochrome.getPixels(pixels, 0, width, 0, 0, width, height)
                // The pixels are already copied into the array, so the bitmap can be freed before
                // the long packing loop.
                monochrome.recycle()

                // 2. 검은 픽셀을 1비트로 묶은 래스터 데이터 생성
                val data = ByteArray(widthBytes * height)
                for (y in 0 until height) {
                    for (x in 0 until width) {
                        // Only the red channel is read. The monochrome bitmap holds pure black or
                        // white, so 128 only separates 0 from 255.
                        val gray = pixels[y * width + x] shr 16 and 0xff
                        if (gray < 128) {
                            val index = y * widthBytes + x / 8
                            // The leftmost pixel goes in the high bit. For example, x = 9 lands in
                            // byte 1 as 0x40.
                            data[index] = (data[index].toInt() or (0x80 shr (x % 8))).toByte()
                        }
                    }
                }

                // 3. GS v 0 래스터 비트 이미지 명령 전송
                val header = byteArrayOf(
                    0x1D, 0x76, 0x30, 0x00,
                    (widthBytes and 0xff).toByte(),
                    (widthBytes shr 8 and 0xff).toByte(),
                    (height and 0xff).toByte(),
                    (height shr 8 and 0xff).toByte()
                )
                outputStream.write(header)
                outputStream.write(data)
                outputStream.flush()

                true
            } catch (e: Exception) {
                Log.e(TAG, "고품질 BMP 인쇄 실패", e)
                false
            }
        }

    // ===============================================
    // 이미지 전처리 - 크기 조정, 품질 향상, 회색조 변환 및 이진화
    // ===============================================
    private fun preprocessImage(
        original: Bitmap,
        options: BmpPrintOptions
    ): Bitmap {
        Log.d(TAG, "=== preprocessImage 시작 ===")
        Log.d(TAG, "원본 크기: ${original.width}x${original.height}")
        Log.d(TAG, "useMaxWidth: ${options.useMaxWidth}")
        Log.d(TAG, "customWidth: ${options.customWidth}")

        // 1. 가로 너비 조정
        var processedBitmap = scaleImage(original, options.useMaxWidth, options.customWidth)

        // 2. 이미지 품질 향상 (대비, 밝기)
        if (options.enhanceQuality) {
            val enhancedBitmap = enhanceImageQuality(processedBitmap, options)
            // The reference comparison ensures a bitmap is recycled only when a different one
            // replaces it.
            if (enhancedBitmap != processedBitmap) {
                processedBitmap.recycle()
                processedBitmap = enhancedBitmap
            }
        }

        // 3. 회색조 변환 및 이진화
        val finalBitmap = convertToMonochrome(processedBitmap, options)

        // 변환 결과가 중간 비트맵과 다르면 중간 비트맵 메모리 해제
        if (finalBitmap != processedBitmap) {
            processedBitmap.recycle()
        }

        return finalBitmap
    }

    /**
     * 이미지 크기 조정
     * @param original 원본 비트맵
     * @param useMaxWidth 프린터 최대 너비 사용 여부
     * @param customWidth 커스텀 너비 (0이면 자동 계산)
     * @return 크기 조정된 비트맵 (조정이 필요 없으면 원본)
     */
    private fun scaleImage(
        original: Bitmap,
        useMaxWidth: Boolean,
        customWidth: Int = 0
    ): Bitmap {
        Log.d(TAG, "=== 이미지 크기 조정 시작 ===")
        Log.d(TAG, "원본 크기: ${original.width}x${original.height}")
        Log.d(TAG, "useMaxWidth: $useMaxWidth, customWidth: $customWidth")
        Log.d(TAG, "프린터 너비: ${printerWidth} (paperWidthMm: ${paperWidthMm}mm)")

        // useMaxWidth가 true면 원본 크기와 관계없이 무조건 프린터 너비로 조정
        if (useMaxWidth) {
            Log.d(TAG, "useMaxWidth=true: 프린터 너비($printerWidth)로 강제 조정")
            Log.d(TAG, "80mm 모드 확인: paperWidthMm=$paperWidthMm, printerWidth=$printerWidth")
            // 강제로 조정하기 위해 아래 원본 크기 체크를 건너뜀
        } else if (original.width <= printerWidth && customWidth == 0) {
            Log.d(TAG, "원본 크기가 프린터 너비 이내이므로 크기 조정 생략")
            Log.d(TAG, "=== 이미지 크기 조정 완료 (원본 유지) ===")
            return original
        }

        // 목표 너비 계산 (프린터 너비를 넘지 않음)
        val targetWidth = if (customWidth > 0) {
            // customWidth is capped at the printer width. A value of 1000 on 80 mm paper becomes
            // 600.
            minOf(customWidth, printerWidth)
        } else if (useMaxWidth) {
            printerWidth
        } else {
            minOf(original.width, printerWidth)
        }

        Log.d(TAG, "목표 너비: $targetWidth")

        // Height uses the same factor, so the aspect ratio holds. For 1600x1200 scaled to 800, the
        // factor is 0.5 and the height is 600. toInt truncates, and a height of 0 makes
        // createScaledBitmap throw.
        val scaleX = targetWidth.toFloat() / original.width
        val scaleY = scaleX
        val targetHeight = (original.height * scaleY).toInt()

        Log.d(TAG, "스케일 X: $scaleX, 스케일 Y: $scaleY")
        Log.d(TAG, "계산된 목표 크기: ${targetWidth}x${targetHeight}")

        val scaledBitmap = Bitmap.createScaledBitmap(original, targetWidth, targetHeight, true)

        Log.d(TAG, "실제 생성된 스케일된 비트맵 크기: ${scaledBitmap.width}x${scaledBitmap.height}")

        // 높이가 제대로 조정되었는지 검증
        val expectedHeight = (original.height * scaleX).toInt()
        // This check only logs. The returned bitmap is used either way.
        if (scaledBitmap.height != expectedHeight) {
            Log.w(TAG, "*** 경고: 높이 불일치! 예상: $expectedHeight, 실제: ${scaledBitmap.height} ***")
        } else {
            Log.d(TAG, "✓ 높이 검증 통과: 예상값과 실제값 일치")
        }

        Log.d(TAG, "=== 이미지 크기 조정 완료 ===")
        return scaledBitmap
    }

    /**
     * 이미지 품질 향상 - 대비 및 밝기 조정
     */
    private fun enhanceImageQuality(bitmap: Bitmap, options: BmpPrintOptions): Bitmap {
        val config = bitmap.config ?: Bitmap.Config.ARGB_8888
        // HARDWARE 구성은 지원되지 않으므로 ARGB_8888로 대체
        val safeConfig = if (config == Bitmap.Config.HARDWARE) {
            Bitmap.Config.ARGB_8888
        } else {
            config
        }
        // A new mutable bitmap receives the drawing, so the input is left unchanged.
        val enhanced = Bitmap.createBitmap(bitmap.width, bitmap.height, safeConfig)
        val canvas = Canvas(enhanced)

        val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
            isDither = true
        }

        // ColorMatrix를 사용해서 밝기와 대비 조정
        val colorMatrix = ColorMatrix().apply {
            // 대비 조정
            val contrast = options.contrastLevel
            // 밝기 조정
            val brightness = options.brightnessOffset.toFloat()

            set(
                floatArrayOf(
                    contrast, 0f, 0f, 0f, brightness,
                    0f, contrast, 0f, 0f, brightness,
                    0f, 0f, contrast, 0f, brightness,
                    0f, 0f, 0f, 1f, 0f
                )
            )
        }

        paint.setColorFilter(ColorMatrixColorFilter(colorMatrix))
        canvas.drawBitmap(bitmap, 0f, 0f, paint)

        return enhanced
    }

    /**
     * 이미지를 회색조로 변환 및 이진화
     */
    private fun convertToMonochrome(bitmap: Bitmap, options: BmpPrintOptions): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        // A new RGB_565 bitmap starts all zero, which is black, so transparent source areas stay
        // black. Red keeps 5 bits, so the grey levels are coarse.
        val monochrome = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

        val canvas = Canvas(monochrome)
        val paint = Paint()

        // 회색조로 변환
        val colorMatrix = ColorMatrix().apply {
            setSaturation(0f) // 채도를 0으로 설정하여 회색조 변환
        }

        paint.setColorFilter(ColorMatrixColorFilter(colorMatrix))
        canvas.drawBitmap(bitmap, 0f, 0f, paint)

        // 이진화 처리
        if (options.enableDithering) {
            // Floyd-Steinberg dithering 적용
            applyFloydSteinbergDithering(monochrome, options.threshold)
        } else {
            // 사용자 설정 임계값 기반 이진화
            applyThreshold(monochrome, options.threshold)
        }

        return monochrome
    }

    /**
     * Floyd-Steinberg 디더링 적용
     * 각 픽셀의 오차를 주변 픽셀에 분산시켜 이미지 품질 향상
     */
    private fun applyFloydSteinbergDithering(bitmap: Bitmap, threshold: Int) {
        val width = bitmap.width
        val height = bitmap.height

        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        for (y in 0 until height) {
            for (x in 0 until width) {
                val index = y * width + x
                val oldPixel = pixels[index]
                // After desaturation R, G and B are equal, so red stands for the grey level.
                val gray = Color.red(oldPixel)

                // 이진화
                val newGray = if (gray < threshold) 0 else 255
                val newPixel = Color.rgb(newGray, newGray, newGray)
                pixels[index] = newPixel

                // 오차 계산
                val error = gray - newGray

                // 주변 픽셀에 오차 분산
                if (x + 1 < width) {
                    distributeError(pixels, width, height, x + 1, y, error * 7 / 16)
                }
                if (x - 1 >= 0 && y + 1 < height) {
                    distributeError(pixels, width, height, x - 1, y + 1, error * 3 / 16)
                }
                if (y + 1 < height) {
                    distributeError(pixels, width, height, x, y + 1, error * 5 / 16)
                }
                if (x + 1 < width && y + 1 < height) {
                    distributeError(pixels, width, height, x + 1, y + 1, error * 1 / 16)
                }
            }
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    /**
     * 사용자 설정 임계값 기반 이진화 적용
     * @param bitmap 회색조 비트맵 (직접 수정됨)
     * @param threshold 임계값 (0-255)
     */
    private fun applyThreshold(bitmap: Bitmap, threshold: Int) {
        val width = bitmap.width
        val height = bitmap.height
        val totalPixels = width * height

        val pixels = IntArray(totalPixels)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        for (i in pixels.indices) {
            pixels[i].let { pixel ->
                val gray = Color.red(pixel) // 회색조이므로 R=G=B
                // Pixels darker than the threshold become black. A threshold of 0 gives an
                // all-white image, and 256 gives all black.
                pixels[i] = if (gray < threshold) Color.BLACK else Color.WHITE
            }
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    /**
     * Floyd-Steinberg 디더링에서 픽셀 오차 분산
     */
    private fun distributeError(
        pixels: IntArray,
        width: Int,
        height: Int,
        x: Int,
        y: Int,
        error: Int
    ) {
        if (x in 0..<width && y >= 0 && y < height) {
            val index = y * width + x
            val pixel = pixels[index]
            val gray = Color.red(pixel)
            // Each neighbour is clamped at once. Error that pushes past 0 or 255 is dropped, not
            // carried further.
            val newGray = (gray + error).coerceIn(0, 255)
            pixels[index] = Color.rgb(newGray, newGray, newGray)
        }
    }

    /**
     * 출력 스트림 유효성 확인
     */
    private fun isOutputStreamValid(): Boolean {
        return try {
            outputStream != null
        } catch (e: Exception) {
            Log.e(TAG, "출력 스트림 유효성 확인 실패", e)
            false
        }
    }
}
