/*
 * Turns an Android bitmap into printer commands for a Woosim printer and streams them over the
 * given OutputStream. printHighQualityBMP drives the whole flow. It makes the bitmap readable,
 * scales it to the printer dot width, optionally adjusts contrast and brightness, and reduces it
 * to pure black and white. It then adds header, date, footer or overlay text, initialises the
 * printer and sends the image either through the page-mode path built on WoosimImage or as 24-dot
 * ESC * bands. Every byte goes through safeWrite, which flushes after each write, so the fixed
 * delays between writes set the pace at which the printer receives data. All calls share one
 * stream that only close() shuts, so interleaved prints on one instance would mix their bytes.
 */
package com.dratetia.smileprintauto.printer

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import com.dratetia.smileprintauto.ipp.PrintFooterComposer
import com.dratetia.smileprintauto.ipp.PrintHeaderComposer
import com.dratetia.smileprintauto.utils.getImageDateTimeFromExif
import com.woosim.printer.WoosimCmd
import com.woosim.printer.WoosimImage
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 우심(Woosim) 프린터 전용 고품질 출력 시스템
 */
class WoosimHighQualityPrinter(
    private val outputStream: OutputStream,
    private val context: Context? = null,
    private val paperWidthMm: Int = 113  // 용지 폭 (mm)
) {
    /**
     * Printer dot widths; the scaling steps never produce a bitmap wider than the width chosen in
     * init.
     */
    companion object {
        private const val TAG = "WoosimHighQualityPrinter"

        // 용지 폭별 프린터 픽셀 너비
        private const val PRINTER_WIDTH_113MM = 800  // 113mm 용지: 800픽셀
        private const val PRINTER_WIDTH_4INCH = 832  // 4인치 용지: 832픽셀
        private const val PRINTER_WIDTH_80MM = 600   // 80mm 용지: 600픽셀
    }

    /**
     * Fixed at construction: 600 when paperWidthMm is exactly 80, otherwise 800, so any other
     * value such as 58 or 100 is treated as 113 mm paper. It caps every width computed in
     * scaleImage and so, through the bitmap width, the width fields of ESC W and ESC *.
     */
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
        // Runs entirely on Dispatchers.IO, the pixel loops included. Any exception thrown by a
        // step is caught at the end and turns into false.
        try {
            Log.d(TAG, "=== 고품질 BMP 인쇄 시작 1===")
            Log.d(TAG, "원본 비트맵 크기: ${bitmap.width}x${bitmap.height}")
            Log.d(TAG, "비트맵 Config: ${bitmap.config}")
            Log.d(TAG, "인쇄 옵션: $options")
            Log.d(TAG, "프린터 너비: $printerWidth (paperWidthMm: ${paperWidthMm}mm)")

            // 1. OutputStream 확인
            if (!isOutputStreamValid()) {
                Log.e(TAG, "출력 스트림이 유효하지 않음")
                return@withContext false
            }

            // 2. 비트맵을 소프트웨어 비트맵으로 변환
            val softwareBitmap = ensureSoftwareBitmap(bitmap)
            // softwareBitmap is either the caller's bitmap itself or a new ARGB_8888 copy of a
            // HARDWARE bitmap; the identity checks in the cleanup step depend on this.
            Log.d(TAG, "변환된 비트맵 크기: ${softwareBitmap.width}x${softwareBitmap.height}")
            Log.d(TAG, "변환된 비트맵 Config: ${softwareBitmap.config}")

            // 3. 이미지 전처리
            val processedBitmap = preprocessImage(softwareBitmap, options)
            // processedBitmap is always a new RGB_565 bitmap from convertToMonochrome, holding
            // only black and white pixels and at most printerWidth wide.
            Log.d(TAG, "처리된 비트맵 최종 크기: ${processedBitmap.width}x${processedBitmap.height}")
            Log.d(TAG, "처리된 비트맵 Config: ${processedBitmap.config}")

            // 4. 텍스트 오버레이 (필요한 경우)
            val finalBitmap = when {
                // Overlay draws over the top and bottom of the image itself and keeps its size;
                // applyOverlay also adds the watermark, which only this branch prints.
                overlayPrint && (titlePrintEnabled || printDateTime) -> {
                    Log.d(TAG, "오버레이 적용 시작 (스케일링된 이미지에)")
                    applyOverlay(
                        processedBitmap, titlePrintEnabled, serviceName, logoImage, printDateTime, imageUri
                    )
                }
                // Separate layout stacks header, image and optional footer vertically, so the
                // result is taller than the image.
                !overlayPrint && (titlePrintEnabled || printDateTime) -> {
                    Log.d(TAG, "별도 레이아웃 생성 시작")
                    createSeparateLayout(
                        processedBitmap, titlePrintEnabled, serviceName, logoImage, printDateTime, imageUri
                    )
                }
                else -> {
                    // With neither title nor date requested, the overlay flag has no effect and no
                    // watermark or footer is added.
                    Log.d(TAG, "이미지만 인쇄 (텍스트 없음)")
                    processedBitmap
                }
            }

            // Text, logos, header and footer from either branch are drawn after monochrome
            // conversion, so their antialiased grey edges reach the print paths unthresholded: ESC
            // * cuts them at 128 on the low byte, and page mode passes them to WoosimImage as they
            // are.
            Log.d(TAG, "최종 비트맵 크기: ${finalBitmap.width}x${finalBitmap.height}")

            // 5. 프린터 준비
            if (!safeInitializePrinter()) {
                // When initialisation succeeds it has spent about 1.7 s in fixed delays.
                Log.e(TAG, "프린터 초기화 실패")
                return@withContext false
            }

            // 6. 고품질 인쇄 모드 설정
            if (!safeSetHighQualityPrintMode(options)) {
                Log.e(TAG, "인쇄 모드 설정 실패")
                return@withContext false
            }

            // 7. 인쇄 실행
            val printSuccess = if (options.useWoosimImageAPI) {
                // Page mode does its own paper feed after leaving page mode, which is why step 8
                // skips the feed for this path.
                Log.d(TAG, "WoosimImage API 사용 시도...")
                Log.d(TAG, "페이지 모드 사용 (높이: ${finalBitmap.height}, 임계값: ${options.autoPageModeThreshold})")
                printBitmapUsingPageMode(finalBitmap, options)
            } else {
                Log.d(TAG, "ESC * 방식 사용...")
                // The ESC * path leaves the paper feed to step 8.
                printBitmapUsingESCStar(finalBitmap)
            }

            // 8. 인쇄 완료 후 피드
            if (printSuccess && !options.useWoosimImageAPI && options.feedLinesAfterPrint > 0) {
                // Page mode feeds by itself; otherwise paper is fed only after a successful print,
                // and only for a positive line count.
                feedPaper(options.feedLinesAfterPrint)
            }

            // 9. 메모리 정리
            if (finalBitmap != processedBitmap && finalBitmap != bitmap && finalBitmap != softwareBitmap) {
                // Recycling compares by identity: a bitmap is released only if it is not one still
                // referenced by a later check or owned by the caller, so the caller's bitmap is
                // never recycled here. Example: with no text, finalBitmap is processedBitmap, and
                // only processedBitmap and, for a HARDWARE source, softwareBitmap are freed.
                finalBitmap.recycle()
            }
            if (processedBitmap != bitmap && processedBitmap != softwareBitmap) {
                processedBitmap.recycle()
            }
            if (softwareBitmap != bitmap) {
                softwareBitmap.recycle()
            }

            Log.d(TAG, "고품질 BMP 인쇄 ${if (printSuccess) "성공" else "실패"}")
            // false means a print path reported failure; bytes already sent before it stay sent
            // and nothing is rolled back.
            printSuccess

        } catch (e: Exception) {
            Log.e(TAG, "인쇄 오류: ${e.message}", e)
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
        // Each stage may hand back a new bitmap; an intermediate is recycled as soon as the next
        // stage replaces it, but original belongs to the caller and is never recycled here.
        Log.d(TAG, "=== preprocessImage 시작 ===")
        Log.d(TAG, "원본 크기: ${original.width}x${original.height}")
        Log.d(TAG, "useMaxWidth: ${options.useMaxWidth}")
        Log.d(TAG, "customWidth: ${options.customWidth}")

        // 1. 가로 너비 조정
        var processedBitmap = scaleImage(original, options.useMaxWidth, options.customWidth)

        // 2. 이미지 품질 향상 (대비, 밝기)
        if (options.enhanceQuality) {
            // enhanceImageQuality always allocates a new bitmap, so this inequality holds whenever
            // enhancement is on.
            val enhancedBitmap = enhanceImageQuality(processedBitmap, options)
            if (enhancedBitmap != processedBitmap) {
                // The scaled bitmap is freed only if scaleImage really made one; when it returned
                // original, nothing is recycled.
                if (processedBitmap != original) processedBitmap.recycle()
                processedBitmap = enhancedBitmap
            }
        }

        // 3. 회색조 변환 및 이진화
        val finalBitmap = convertToMonochrome(processedBitmap, options)

        // 변환 결과가 중간 비트맵과 다르면 중간 비트맵 메모리 해제
        if (finalBitmap != processedBitmap && processedBitmap != original) {
            // convertToMonochrome always allocates, so this frees the scaled or enhanced
            // intermediate unless it is still the caller's original.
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
        // Width rule with printerWidth 800: a 1200x900 image becomes 800x600 (scale 0.6667). A
        // 600x400 image stays as it is unless useMaxWidth is set, when it is enlarged to 800x533.
        // customWidth 1000 is capped to 800, while customWidth 500 sets width 500 for any image,
        // shrinking or enlarging it.
        Log.d(TAG, "=== 이미지 크기 조정 시작 ===")
        Log.d(TAG, "원본 크기: ${original.width}x${original.height}")
        Log.d(TAG, "useMaxWidth: $useMaxWidth, customWidth: $customWidth")
        Log.d(TAG, "프린터 너비: ${printerWidth} (paperWidthMm: ${paperWidthMm}mm)")

        // useMaxWidth가 true면 원본 크기와 관계없이 무조건 프린터 너비로 조정
        if (useMaxWidth) {
            // Falling through here calls createScaledBitmap even when the image already has
            // exactly printerWidth.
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
            // A negative customWidth skips the early return above but then takes the same branches
            // as 0.
            minOf(customWidth, printerWidth)
        } else if (useMaxWidth) {
            printerWidth
        } else {
            minOf(original.width, printerWidth)
        }

        Log.d(TAG, "목표 너비: $targetWidth")

        val scaleX = targetWidth.toFloat() / original.width
        val scaleY = scaleX
        // Height follows the same factor and is truncated: 900 × 0.6667 gives 600, and 400 ×
        // 1.3333 gives 533.
        val targetHeight = (original.height * scaleY).toInt()

        Log.d(TAG, "스케일 X: $scaleX, 스케일 Y: $scaleY")
        Log.d(TAG, "계산된 목표 크기: ${targetWidth}x${targetHeight}")

        val scaledBitmap = Bitmap.createScaledBitmap(original, targetWidth, targetHeight, true)

        Log.d(TAG, "실제 생성된 스케일된 비트맵 크기: ${scaledBitmap.width}x${scaledBitmap.height}")

        // 높이가 제대로 조정되었는지 검증
        val expectedHeight = (original.height * scaleX).toInt()
        // expectedHeight repeats the computation above, so this compares createScaledBitmap's
        // output with the requested height; a mismatch is only logged.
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
        // A null config falls back to ARGB_8888, and HARDWARE is replaced because such a bitmap
        // cannot be the target of a software Canvas.
        val config = bitmap.config ?: Bitmap.Config.ARGB_8888
        // HARDWARE 구성은 지원되지 않으므로 ARGB_8888로 대체
        val safeConfig = if (config == Bitmap.Config.HARDWARE) {
            Bitmap.Config.ARGB_8888
        } else {
            config
        }
        // The new bitmap starts fully transparent and nothing fills it first, so transparent
        // source pixels stay transparent; convertToMonochrome later paints them over white.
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

        // Each colour channel becomes channel × contrastLevel + brightnessOffset, clamped to
        // 0..255, and alpha is untouched. Example with contrast 1.2 and offset 10: 100 becomes
        // 130, while 220 becomes 274 and clamps to 255. The scaling is about 0, not mid-grey, so a
        // contrast above 1 also brightens.
        paint.setColorFilter(ColorMatrixColorFilter(colorMatrix))
        canvas.drawBitmap(bitmap, 0f, 0f, paint)

        return enhanced
    }

    /**
     * 이미지를 회색조로 변환 및 이진화
     */
    private fun convertToMonochrome(bitmap: Bitmap, options: BmpPrintOptions): Bitmap {
        // Always returns a new bitmap of the same size; the input is only read.
        val width = bitmap.width
        val height = bitmap.height
        // A new RGB_565 bitmap starts all zero, which is black, so it is filled white first and
        // transparent source areas stay white. Red keeps 5 bits, so the grey levels are coarse.
        val monochrome = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

        val canvas = Canvas(monochrome)
        canvas.drawColor(Color.WHITE)
        val paint = Paint()

        // 회색조로 변환
        val colorMatrix = ColorMatrix().apply {
            // setSaturation(0) replaces R, G and B by one weighted luminance value, so afterwards
            // the red channel alone gives the grey level that both binarisers read.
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

        // Every pixel of the result is now exactly black or white.
        return monochrome
    }

    /**
     * Floyd-Steinberg 디더링 적용
     * 각 픽셀의 오차를 주변 픽셀에 분산시켜 이미지 품질 향상
     */
    private fun applyFloydSteinbergDithering(bitmap: Bitmap, threshold: Int) {
        // Works on an int copy of the pixels, so diffused errors accumulate there, clamped per
        // pixel to 0..255, before the single setPixels at the end.
        val width = bitmap.width
        val height = bitmap.height

        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        // Row-major scan from left to right, so errors flow only to pixels not yet visited: the
        // one to the right and three in the next row.
        for (y in 0 until height) {
            for (x in 0 until width) {
                val index = y * width + x
                val oldPixel = pixels[index]
                // Red holds the grey level, already including errors pushed in from earlier
                // pixels.
                val gray = Color.red(oldPixel)

                // 이진화
                val newGray = if (gray < threshold) 0 else 255
                // The comparison is strict, so a grey equal to threshold becomes white; threshold
                // 0 makes every pixel white and any value above 255 every pixel black.
                val newPixel = Color.rgb(newGray, newGray, newGray)
                pixels[index] = newPixel

                // 오차 계산
                val error = gray - newGray

                // 주변 픽셀에 오차 분산
                if (x + 1 < width) {
                    // Weights of 7, 3, 5 and 1 sixteenths use integer division, which truncates
                    // toward zero. Example: grey 200 at threshold 128 prints white with error −55,
                    // and the neighbours receive −24 (right), −10 (below left), −17 (below) and −3
                    // (below right), so one unit is lost to rounding.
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

        // Writing back into RGB_565 keeps the values exactly, since only 0 and 255 remain.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    /**
     * 사용자 설정 임계값 기반 이진화 적용
     * @param bitmap 회색조 비트맵 (직접 수정됨)
     * @param threshold 임계값 (0-255)
     */
    private fun applyThreshold(bitmap: Bitmap, threshold: Int) {
        // Same strict rule as the dithering path: grey below threshold becomes black and
        // everything else white, so threshold 0 gives an all-white image and any value above 255
        // an all-black one.
        val width = bitmap.width
        val height = bitmap.height
        val totalPixels = width * height

        val pixels = IntArray(totalPixels)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        for (i in pixels.indices) {
            pixels[i].let { pixel ->
                val gray = Color.red(pixel) // 회색조이므로 R=G=B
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
        // The bounds test repeats the callers' checks, so an out-of-range neighbour is skipped
        // without error.
        if (x in 0..<width && y >= 0 && y < height) {
            val index = y * width + x
            val pixel = pixels[index]
            val gray = Color.red(pixel)
            // Clamping keeps a run of same-sign errors inside the byte range; whatever exceeds it
            // is dropped.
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

    private suspend fun safeInitializePrinter(): Boolean {
        return try {
            // Any exception, including the !! below when WoosimCmd.initPrinter() returns null,
            // lands in the catch and yields false.
            Log.d(TAG, "안전한 프린터 초기화 시작...")

            // 출력 스트림 유효성 확인
            if (!isOutputStreamValid()) {
                Log.e(TAG, "출력 스트림이 유효하지 않음")
                return false
            }

            // 프린터 초기화 (안전한 방식)
            val initCommand = WoosimCmd.initPrinter()
            val initResult = safeWrite(initCommand!!)
            // Only a failed init write aborts; the two margin writes below do not
            // check their results.
            if (!initResult) {
                return false
            }

            // 왼쪽 마진 0 명령 (Set Left Margin)
            val marginCommand = byteArrayOf(
                0x1D.toByte(),
                0x4C.toByte(),
                0x00.toByte(),
                0x00.toByte()
            )
            safeWrite(marginCommand)
            kotlinx.coroutines.delay(100)

            // 절대 위치 설정 명령 (Set Absolute Position)
            val legacyMarginCommand = byteArrayOf(
                0x1B.toByte(),
                0x24.toByte(),
                0x00.toByte(),
                0x00.toByte()
            )
            safeWrite(legacyMarginCommand)
            kotlinx.coroutines.delay(100)

            // Together with the two 100 ms pauses above, the printer gets about 1.7 s before the
            // mode commands follow.
            delay(1500)

            Log.d(TAG, "안전한 프린터 초기화 완료 (왼쪽 마진 0 설정)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "안전한 프린터 초기화 실패", e)
            false
        }
    }

    /**
     * Converts a false result from safeInitializePrinter into an IOException.
     */
    private suspend fun initializePrinter() {
        val success = safeInitializePrinter()
        if (!success) {
            throw IOException("프린터 초기화 실패")
        }
    }

    /**
     * 안전한 데이터 쓰기 (실패 시 재시도)
     */
    private suspend fun safeWrite(data: ByteArray, maxRetries: Int = 1): Boolean {
        // The return statements inside repeat leave safeWrite itself, because repeat is inline.
        // With the default maxRetries of 1 there is exactly one attempt: an IOException is logged
        // and the loop ends in the final false, with no retry delay. A maxRetries of 0 or less
        // writes nothing and returns false.
        repeat(maxRetries) { attempt ->
            try {
                if (!isOutputStreamValid()) {
                    Log.e("WoosimHighQualityPrinter", "출력 스트림이 유효하지 않음 (attempt ${attempt + 1})")
                    if (attempt < maxRetries - 1) {
                        delay(500)
                        // return@repeat ends only this attempt; the next iteration tries again
                        // after the 500 ms wait.
                        return@repeat
                    }
                    return false
                }

                outputStream!!.write(data)
                // Flushing after every write pushes each chunk out at once, so the callers' fixed
                // delays act as the pacing between chunks.
                outputStream!!.flush()
                delay(2)
                // This 2 ms pause is added to every successful write, on top of the caller's own
                // delay.
                return true

            } catch (e: IOException) {
                Log.w("WoosimHighQualityPrinter", "데이터 쓰기 실패 (attempt ${attempt + 1}/$maxRetries): ${e.message}")
                if (attempt < maxRetries - 1) {
                    delay(1000)
                } else {
                    Log.e("WoosimHighQualityPrinter", "모든 재시도 실패: ${e.message}", e)
                }
            } catch (e: Exception) {
                Log.e("WoosimHighQualityPrinter", "예상치 못한 쓰기 오류 (attempt ${attempt + 1}): ${e.message}", e)
                if (attempt < maxRetries - 1) {
                    delay(1000)
                } else {
                    return false
                }
            }
        }
        return false
    }

    /**
     * 안전한 인쇄 모드 설정
     */
    private suspend fun safeSetHighQualityPrintMode(options: BmpPrintOptions): Boolean {
        return try {
            Log.d("WoosimHighQualityPrinter", "안전한 고품질 인쇄 모드 설정 시작...")

            // 1. 문자 크기 설정 (GS ! 0)
            val textSizeCommand = byteArrayOf(29, 33, 0)
            // The two commands go out in order; the first failed write returns false before the
            // density command or its pause.
            if (!safeWrite(textSizeCommand)) {
                return false
            }
            delay(100)

            // 2. 인쇄 농도 설정 (ESC 7)
            val densityCommand = byteArrayOf(27, 55, options.printDensity.toByte(), -1, 2)
            // printDensity is cut to its low 8 bits by toByte, so values above 255 wrap (300 is
            // sent as 44); the last two bytes are sent unchanged.
            if (!safeWrite(densityCommand)) {
                return false
            }
            // This step waits 300 ms in total, plus the two write pauses.
            delay(200)

            Log.d("WoosimHighQualityPrinter", "안전한 고품질 인쇄 모드 설정 완료 - 농도: ${options.printDensity}")
            true

        } catch (e: Exception) {
            Log.e("WoosimHighQualityPrinter", "안전한 인쇄 모드 설정 실패", e)
            false
        }
    }

    /**
     * 고품질 프린터 모드 설정
     */
    private suspend fun setHighQualityPrintMode(options: BmpPrintOptions) {
        // Converts a false result from safeSetHighQualityPrintMode into an IOException.
        if (!safeSetHighQualityPrintMode(options)) {
            throw IOException("인쇄 모드 설정 실패")
        }
    }

    /**
     * 전송 완료 확인
     */
    private suspend fun verifyTransmissionComplete(): Boolean {
        // Sends the two status-request bytes but never reads a reply; the 500 ms wait runs only
        // when the write succeeded. Every path returns true, so the result cannot signal a failure
        // to callers.
        return try {
            // Status Transmission 명령으로 프린터 상태 확인
            val statusCommand = byteArrayOf(0x10, 0x04)
            if (safeWrite(statusCommand, 1)) {
                delay(500) // 응답 대기
                Log.d(TAG, "프린터 상태 확인 명령 전송 완료")
            }
            true // 현재는 단순히 완료로 처리
        } catch (e: Exception) {
            Log.w(TAG, "전송 완료 확인 실패: ${e.message}")
            true // 확인 실패해도 작업은 완료된 것으로 처리
        }
    }


    /**
     * 용지 피드
     */
    suspend fun feedPaper(lines: Int = 3) {
        // Up to three strategies: ESC d n, then GS ( F, then one ESC J step per line, each tried
        // only when the previous write failed. lines is sent as a single byte, so 300 goes out as
        // 44 while the waits still use 300. With lines of 0 or less the wait returns at once and
        // the per-line loops run zero times.
        try {
            Log.d(TAG, "용지 ${lines}줄 피드 시작")
            
            // ESC d 피드 명령
            val feedCommand = byteArrayOf(
                0x1B, 0x64, // ESC d
                lines.toByte() // 피드 라인 수
            )
            
            if (safeWrite(feedCommand)) {
                // 피드 완료를 위한 추가 대기
                delay(lines * 50L) // 각 라인당 50ms 대기
                // For 3 lines the wait above is 150 ms.
                Log.d(TAG, "ESC d 명령으로 ${lines}줄 피드 성공")
            } else {
                // 대체 피드 명령 시도
                val altFeedCommand = byteArrayOf(
                    0x1D, 0x28, 0x46, // GS ( F
                    0x02, 0x00, 0x01, // 파라미터
                    lines.toByte()   // 라인 수
                )
                
                if (safeWrite(altFeedCommand)) {
                    delay(lines * 50L) // 각 라인당 50ms 대기
                    Log.d(TAG, "GS ( F 명령으로 ${lines}줄 피드 성공")
                } else {
                    // 기본 라인피드로 대체
                    for (i in 1..lines) {
                        // Write results are ignored in this per-line fallback, so it always logs
                        // completion.
                        safeWrite(byteArrayOf(0x1B, 0x4A, 0x1E)) // 작은 라인피드
                        delay(30)
                    }
                    Log.d(TAG, "ESC J 명령으로 ${lines}줄 피드 완료")
                }
            }
        } catch (e: Exception) {
            // Any exception in the strategies above, including one thrown by a delay, leads to
            // plain LF bytes, one per line.
            Log.e(TAG, "용지 피드 실패: ${e.message}")
            // 최소한 기본 라인피드라도 전송
            for (i in 1..lines) {
                safeWrite(byteArrayOf(0x0A)) // LF
                delay(30)
            }
        }
    }

    /**
     * Page-mode path: enters page mode, sets a print area the size of the image window and streams
     * the WoosimImage encoding in 256-byte chunks. It then leaves page mode, re-initialises the
     * printer and feeds paper. printHighQualityBMP sends initialisation and mode commands before
     * calling it; a direct call sends none of those first.
     */
    suspend fun printBitmapUsingPageMode(bitmap: Bitmap, options: BmpPrintOptions): Boolean {
        try {
            val imgWidth = bitmap.width
            val imgHeight = bitmap.height
            val pageHeight = options.pageHeight

            Log.d(TAG, "=== 페이지 모드 인쇄 시작 ===")
            Log.d(TAG, "전체 이미지: ${imgWidth}x${imgHeight}")
            Log.d(TAG, "페이지 높이: $pageHeight")

            // 항상 한 페이지만 인쇄
            val pagesToPrint = 1

            // With one page, startY is 0 and the window is rows 0 until min(pageHeight,
            // imgHeight): a 1200-row image with pageHeight 1000 sends its first 1000 rows, and a
            // pageHeight above the image height sends the whole image. A pageHeight of 0 or less
            // makes createBitmap throw, which the catch turns into false.
            for (pageIndex in 0 until pagesToPrint) {
                // 마지막 페이지인 경우 remaining height 사용
                val startY = pageIndex * pageHeight
                val currentPageHeight = min(pageHeight, imgHeight - startY)

                Log.d(
                    TAG,
                    "페이지 ${pageIndex + 1}/${pagesToPrint} 인쇄 중... (y=${startY}~${startY + currentPageHeight - 1})"
                )

                // 2. 페이지 모드 진입 (ESC L)
                val pageMode = byteArrayOf(0x1B, 0x4C) // ESC L
                if (!safeWrite(pageMode)) {
                    Log.e(TAG, "페이지 모드 진입 실패")
                    return false
                }
                delay(100)

                // 3. 페이지 영역 설정 (ESC W xL xH yL yH dxL dxH dyL dyH)
                val imgWidth = bitmap.width

                // The origin is 0,0 and the extent is width and height as low/high byte pairs, so
                // an 800×1000 window becomes 20 03 E8 03.
                val printCommand = byteArrayOf(
                    0x1B, 0x57,
                    0x00, 0x00, 0x00, 0x00, // xL xH yL yH
                    (imgWidth and 0xFF).toByte(), ((imgWidth shr 8) and 0xFF).toByte(),
                    (currentPageHeight and 0xFF).toByte(), ((currentPageHeight shr 8) and 0xFF).toByte(),
                )

                if (!safeWrite(printCommand)) {
                    Log.e(TAG, "인쇄 영역 설정 실패")
                    return false
                }
                delay(100)

                val pageBitmap = Bitmap.createBitmap(bitmap, 0, startY, imgWidth, currentPageHeight)
                Log.d(TAG, "페이지 비트맵 생성: ${pageBitmap.width}x${pageBitmap.height}")

                // WoosimImage.printBitmap encodes the window from 0,0 at its full size, and the
                // returned array is sent unchanged.
                val imageBytes =
                    WoosimImage.printBitmap(0, 0, pageBitmap.width, pageBitmap.height, pageBitmap)
                Log.d(TAG, "페이지 ${pageIndex + 1} 데이터 크기: ${imageBytes.size} bytes")

                val chunkSize = 256
                var currentPos = 0

                // Chunks of 256 bytes: a 10 000-byte encoding goes out as 39 full chunks and one
                // of 16 bytes.
                while (currentPos < imageBytes.size) {
                    // The connection check runs only at chunk starts that are exact multiples of
                    // size / 10 + 1.
                    if (currentPos % (imageBytes.size / 10 + 1) == 0 && currentPos > 0) {
                        if (!isOutputStreamValid()) {
                            Log.e(
                                TAG,
                                "페이지 ${pageIndex + 1} 전송 중 연결 끊김 at $currentPos bytes"
                            )
                            pageBitmap.recycle()
                            return false
                        }
                    }

                    val remainingBytes = imageBytes.size - currentPos
                    val currentChunkSize = minOf(chunkSize, remainingBytes)

                    val chunk = imageBytes.sliceArray(currentPos until (currentPos + currentChunkSize))

                    if (safeWrite(chunk)) {
                        currentPos += currentChunkSize
                        // 프린터 버퍼 처리 시간 확보 (진정한 페이지 모드)

                        val sharedPref = context?.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                        // The pause after each chunk comes from the "printer_delay" preference in
                        // "AppSettings", read on every chunk and 10 ms when there is no context or
                        // no value; with that default, 40 chunks add about 400 ms plus 2 ms per
                        // write.
                        val printerDelay = sharedPref?.getInt("printer_delay", 10) ?: 10

                        delay(printerDelay.toLong())
                    } else {
                        Log.e(
                            TAG,
                            "페이지 ${pageIndex + 1} 데이터 전송 실패 at $currentPos bytes"
                        )
                        pageBitmap.recycle()
                        return false
                    }
                }

                Log.e(TAG, "페이지 ${pageIndex + 1} 데이터 전송   at $currentPos bytes")
                // Waits 500 ms after the last chunk before page mode is left.
                pageBitmap.recycle()
                delay(500)

                Log.d(TAG, "페이지 ${pageIndex + 1}/${pagesToPrint} 인쇄 완료")
            }

            // 5. 페이지 모드 종료 후 표준 모드로 복귀
            Log.d(TAG, "페이지 모드 종료 및 표준 모드 전환")

            // ESC S is reached only after the page loop finishes; its write result, like that of
            // ESC @ below, is not checked.
            val exitPageMode = byteArrayOf(0x1B, 0x53) // ESC S
            safeWrite(exitPageMode)
            delay(100)

            // 프린터 초기화 (ESC @)
            val resetSpacing = byteArrayOf(0x1B, 0x40) // ESC @
            // ESC @ re-initialises the printer after page mode, so the feed below runs in standard
            // mode.
            safeWrite(resetSpacing)
            delay(200)

            // 6. 표준 모드에서 독립적인 피드 실행
            if (options.feedLinesAfterPrint > 0) {
                // Feed order: ESC d n with a wait of lines × 100 ms (4 lines wait 400 ms); only if
                // that write fails, one ESC J 24 per line; LF per line only if every ESC J write
                // failed too. The line count goes out as one byte, so values above 255 wrap.
                Log.d(
                    TAG,
                    "표준 모드에서 ${options.feedLinesAfterPrint}줄 피드 실행"
                )

                var feedSuccess = false

                // ESC d 명령어로 n줄 피드 시도 (프린터가 지원하는 경우)
                val escDCommand =
                    byteArrayOf(0x1B, 0x64, options.feedLinesAfterPrint.toByte()) // ESC d n
                if (safeWrite(escDCommand)) {
                    feedSuccess = true
                    delay((options.feedLinesAfterPrint * 100).toLong())
                    Log.d(
                        TAG,
                        "ESC d 명령으로 ${options.feedLinesAfterPrint}줄 피드 완료"
                    )
                }


                // ESC J (Print and feed paper) 명령 시도
                if (!feedSuccess) {
                    Log.w(TAG, "ESC d 실패, ESC J 명령 시도")
                    for (i in 1..options.feedLinesAfterPrint) {
                        val escJCommand =
                            byteArrayOf(0x1B, 0x4A, 0x18) // ESC J n (n=24 points for one line)
                        if (safeWrite(escJCommand)) {
                            feedSuccess = true
                            delay(50)
                        }
                    }
                    Log.d(
                        TAG,
                        "ESC J 명령으로 ${options.feedLinesAfterPrint}줄 피드 완료"
                    )
                }

                // ESC d 실패 시 LF 사용
                if (!feedSuccess) {
                    Log.w(TAG, "모든 피드 명령 실패, LF 사용")
                    for (i in 1..options.feedLinesAfterPrint) {
                        val lf = byteArrayOf(0x0A)
                        safeWrite(lf)
                        delay(50)
                    }
                    Log.d(
                        TAG,
                        "LF로 ${options.feedLinesAfterPrint}줄 피드 완료"
                    )
                }
            }

            Log.d(TAG, "=== 페이지 모드 전체 인쇄 완료 (${options.feedLinesAfterPrint}줄 피드 포함) ===")
            // Returns true even if ESC S, ESC @ or every feed command failed; only failures before
            // or during the image transfer return false.
            return true

        } catch (e: Exception) {
            Log.e(TAG, "페이지 모드 인쇄 실패", e)
            return false
        }
    }

    /**
     * WoosimImage API를 사용한 인쇄 (20% 높이 문제 진단)
     */
    private suspend fun printBitmapUsingWoosimImage(bitmap: Bitmap): Boolean {
        // WoosimImage path without page mode: resets with ESC @, encodes the whole bitmap and
        // refuses to send data that looks too small. Otherwise it streams the data in 256-byte
        // chunks and ends with line breaks.
        return try {
            Log.d(TAG, "WoosimImage API 사용하여 인쇄: ${bitmap.width}x${bitmap.height}")

            // 프린터 초기화
            val initCommand = byteArrayOf(0x1B, 0x40) // ESC @
            safeWrite(initCommand)
            delay(500)

            // *** 비트맵을 WoosimImage 데이터로 변환 ***
            Log.d(TAG, "=== WoosimImage.printBitmap 호출 ===")
            Log.d(TAG, "WoosimImage 매개변수: x=0, y=0, width=${bitmap.width}, height=${bitmap.height}")
            Log.d(TAG, "WoosimImage 입력 비트맵 정보: ${bitmap.width}x${bitmap.height}, config=${bitmap.config}")

            val imageData = WoosimImage.printBitmap(0, 0, bitmap.width, bitmap.height, bitmap)
            Log.d(TAG, "WoosimImage.printBitmap 결과 데이터 크기: ${imageData.size} bytes")

            // *** 예상 데이터 크기 계산 및 비교 ***
            val expectedSize1bit = (bitmap.width * bitmap.height) / 8  // 1비트 모노크롬
            // These size estimates are only logged and gate nothing; for 800×1000 they are 100
            // 000, 800 000, 2 400 000 and 101 800 bytes.
            val expectedSize8bit = bitmap.width * bitmap.height        // 8비트 그레이스케일  
            val expectedSize24bit = bitmap.width * bitmap.height * 3   // 24비트 RGB
            val expectedSizeESC = (bitmap.height/24 + 1) * bitmap.width * 3 + bitmap.height // ESC/POS

            Log.d(TAG, "WoosimImage 기대 데이터 크기:")
            Log.d(TAG, "  - 1비트 모노크롬: ${expectedSize1bit} bytes")
            Log.d(TAG, "  - 8비트 그레이스케일: ${expectedSize8bit} bytes")
            Log.d(TAG, "  - 24비트 RGB: ${expectedSize24bit} bytes")
            Log.d(TAG, "  - ESC/POS 예상: ${expectedSizeESC} bytes")
            Log.d(TAG, "  - 실제 생성: ${imageData.size} bytes")

            // *** 20% 높이 제한 의심 패턴 분석 ***
            val actualHeight1bit = imageData.size * 8 / bitmap.width  // 1비트 가정시 높이
            // Heights are back-computed from the data size under 1-bit and 8-bit assumptions, for
            // the log only.
            val actualHeight8bit = imageData.size / bitmap.width      // 8비트 가정시 높이

            Log.d(TAG, "WoosimImage 데이터로 추정한 높이:")
            Log.d(TAG, "  - 1비트 가정시: ${actualHeight1bit} 픽셀 (vs 실제 ${bitmap.height})")
            Log.d(TAG, "  - 8비트 가정시: ${actualHeight8bit} 픽셀 (vs 실제 ${bitmap.height})")

            // 데이터 샘플 확인
            val sampleSize = kotlin.math.min(100, imageData.size)
            // Logs the first 100 bytes in hex, and the last 100 only when there are more than 200.
            val sample = imageData.take(sampleSize).joinToString(" ") { "%02X".format(it) }
            Log.d(TAG, "WoosimImage 데이터 시작 100바이트: $sample")

            if (imageData.size > 200) {
                val endSample = imageData.takeLast(100).joinToString(" ") { "%02X".format(it) }
                Log.d(TAG, "WoosimImage 데이터 끝 100바이트: $endSample")
            }

            // *** 20% 높이 문제 검증 및 방지 ***
            val twentyPercentHeight = (bitmap.height * 0.2).toInt()
            // The print is refused when the data is at most 1.2 times the 1-bit size of 20% of the
            // rows. For 800×1000, 20% is 200 rows or 20 000 bytes, so anything up to 24 000 bytes
            // returns false before a single image byte is sent; the ESC @ has already gone out.
            val twentyPercentExpectedSize = (bitmap.width * twentyPercentHeight) / 8

            Log.d(TAG, "*** 높이 20% 제한 검사 ***")
            Log.d(TAG, "20% 높이: ${twentyPercentHeight} 픽셀")
            Log.d(TAG, "20% 예상 데이터: ${twentyPercentExpectedSize} bytes")
            Log.d(TAG, "실제 데이터: ${imageData.size} bytes")

            if (imageData.size <= twentyPercentExpectedSize * 1.2) { // 20% 추가 여유
                Log.w(TAG, "*** 경고: WoosimImage API가 20% 높이만 처리한 것으로 보임! ***")
                Log.w(TAG, "*** ESC * 방식으로 전환 권장 ***")
                Log.w(TAG, "*** WoosimImage API 사용을 중단하고 false 반환 ***")
                return false // WoosimImage API 사용 중단
            } else {
                Log.d(TAG, "✓ WoosimImage 데이터 크기 검증 통과 - 정상 처리 진행")
            }

            // 청킹 방식으로 전송
            val chunkSize = 256
            // Chunks of 256 bytes, with 35 ms after each full chunk and 20 ms after a short last
            // one; every 4096 bytes (16 chunks) adds 300 ms.
            var offset = 0

            Log.d(TAG, "WoosimImage 전체 데이터 전송 시작: ${imageData.size} bytes (청크: ${chunkSize}bytes)")

            while (offset < imageData.size) {
                // 전송 실패 감지를 위한 추가 검증
                if (offset % (imageData.size / 10 + 1) == 0 && offset > 0) {
                    // 10% 진행마다 연결 상태 확인
                    if (!isOutputStreamValid()) {
                        Log.e(TAG, "WoosimImage 전송 중 연결 끊김 at $offset bytes")
                        return false
                    }
                }

                val remaining = imageData.size - offset
                val currentChunkSize = kotlin.math.min(chunkSize, remaining)
                val chunk = imageData.sliceArray(offset until offset + currentChunkSize)

                val writeResult = safeWrite(chunk)
                if (!writeResult) {
                    Log.e(TAG, "WoosimImage 데이터 전송 실패 at $offset/${imageData.size} bytes")
                    return false
                }

                offset += currentChunkSize

                // 진행률 로그
                if (offset % (chunkSize * 4) == 0 || offset == imageData.size) {
                    // Progress is logged every 1024 bytes and at the end, as an integer
                    // percentage.
                    val progress = (offset * 100) / imageData.size
                    Log.d(TAG, "WoosimImage 전송 진행률: $progress% (${offset}/${imageData.size} bytes)")
                }

                // *** 버퍼 대기 시간 ***
                val delay = if (currentChunkSize < chunkSize) 20L else 35L // 동적 지연 시간
                delay(delay)

                // 주기적 안정화 대기
                if (offset % (chunkSize * 16) == 0 && offset > 0) { // 4KB마다
                    Log.d(TAG, "WoosimImage 버퍼 안정화 대기 (${offset} bytes 전송 완료)")
                    delay(300) // 300ms 대기
                }
            }

            Log.d(TAG, "WoosimImage 전체 데이터 전송 완료: $offset bytes")
            
            // 추가 신호 전송
            val endSignals = listOf(
                byteArrayOf(0x0A), // LF
                byteArrayOf(0x0D), // CR  
                byteArrayOf(0x0A)  // 추가 LF
            )
            
            // Failed writes of the LF, CR, LF ending are only logged and do not fail the print.
            endSignals.forEach { signal ->
                val signalResult = safeWrite(signal)
                if (!signalResult) {
                    Log.w(TAG, "완료 신호 전송 실패, 계속 진행")
                }
                delay(50)
            }
            
            // 버퍼 완전 비우기 확인
            verifyTransmissionComplete()

            // Counting the ending pauses and the status wait, at least 2.65 s pass after the last
            // image byte before returning.
            delay(2000) // 기본 안정화 시간

            Log.d(TAG, "WoosimImage API 인쇄 완료")
            true
        } catch (e: Exception) {
            Log.e(TAG, "WoosimImage API 인쇄 실패", e)
            false
        }
    }

    // Prints the bitmap band by band (24 dots high) with ESC * in 24-dot double-density mode,
    // sending each band's column data in chunks, then the finishing line feeds.
    private suspend fun printBitmapUsingESCStar(bitmap: Bitmap): Boolean {
        return try {
            Log.d("WoosimHighQualityPrinter", "ESC * 명령 사용하여 인쇄: ${bitmap.width}x${bitmap.height}")
            val width = bitmap.width
            val height = bitmap.height
            // Bands are 24 rows high: height 50 gives 3 bands starting at rows 0, 24 and 48, the
            // last holding only 2 real rows; bits for rows past the image stay zero and print
            // white.
            val totalLines = (height + 23) / 24
            Log.d("WoosimHighQualityPrinter", "=== ESC * 인쇄 시작 ===")
            Log.d("WoosimHighQualityPrinter", "ESC * 입력 비트맵: ${width}x$height")
            Log.d("WoosimHighQualityPrinter", "ESC * 총 라인 수: ${totalLines}개 (24도트 단위)")
            Log.d("WoosimHighQualityPrinter", "ESC * 기대 총 데이터 량: ${totalLines * width * 3} bytes")

            // Mode 33 is the 24-dot double-density mode used for every band.
            val mode: Byte = 33
            var linesProcessed = 0
            var currentLine = 0

            for (y in 0 until height step 24) {
                currentLine++
                Log.d(
                    "WoosimHighQualityPrinter",
                    "ESC* 라인 $currentLine/$totalLines 처리 중 (y=$y~${min(y + 23, height - 1)})"
                )

                // The column count follows as low and high byte, so 800 columns become 20 03.
                val escCommand = byteArrayOf(
                    27,
                    42,
                    mode,
                    (width and 0xff).toByte(),
                    (width shr 8 and 0xff).toByte()
                )
                // A failed write stops the whole print.
                if (!safeWrite(escCommand)) {
                    Log.e("WoosimHighQualityPrinter", "ESC * 명령 전송 실패 at line $currentLine")
                    return false
                }
                delay(5)

                // Three bytes per column, most significant bit at the top; dark pixels set a bit
                val lineData = ByteArray(width * 3)
                var dataIndex = 0
                // Row k of the band goes to byte k / 8 at bit 7 − k % 8, so row 0 is the top bit
                // of byte 0 and row 10 is bit 5 of byte 1.
                for (x in 0 until width) {
                    val column = ByteArray(3)
                    for (k in 0 until 24) {
                        if (y + k < height) {
                            val pixel = bitmap.getPixel(x, y + k)
                            // Only the low byte, the blue channel, is tested, and a value below
                            // 128 counts as dark; the monochrome image is pure black and white,
                            // but antialiased header or overlay text is cut here at 128.
                            if ((pixel and 0xff) < 128) {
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

                // A band of 800 columns is 2400 bytes: 18 full 128-byte chunks and one of 96. With
                // 35 ms after full chunks, 15 ms after the last, one extra 100 ms at 1280 bytes, 5
                // ms after the header and 50 ms after ESC J, a band takes about 800 ms of fixed
                // waits, so 50 bands (1200 rows) need about 40 s.
                val chunkSize = 128
                var sent = 0
                while (sent < lineData.size) {
                    val remaining = lineData.size - sent
                    val currentChunkSize = min(chunkSize, remaining)
                    val chunkData = lineData.sliceArray(sent until sent + currentChunkSize)
                    val writeResult = safeWrite(chunkData)
                    if (!writeResult) {
                        Log.e(
                            "WoosimHighQualityPrinter",
                            "ESC* 라인 $currentLine 데이터 전송 실패 at $sent/${lineData.size} bytes"
                        )
                        return false
                    }
                    sent += currentChunkSize
                    val bufferDelay = if (currentChunkSize < chunkSize) 15L else 35L
                    delay(bufferDelay)

                    if (sent % (chunkSize * 10) == 0 && sent > 0) {
                        Log.d("WoosimHighQualityPrinter", "ESC* 라인 $currentLine 버퍼 비우기 대기 ($sent bytes)")
                        delay(100)
                    }
                }

                val lineEndCommand = byteArrayOf(27, 74, 24) // ESC J 24: print and feed one 24-dot band
                if (!safeWrite(lineEndCommand)) {
                    Log.e("WoosimHighQualityPrinter", "줄바꿈 명령 전송 실패 at line $currentLine")
                    return false
                }
                delay(50)

                // This grows by a full 24 per band, even for a short last band, so it counts bands
                // times 24 rather than rows.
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

            // The LF/CR bytes follow the last band; their failures are only logged.
            val finishCommands = listOf(
                byteArrayOf(10),
                byteArrayOf(13),
                byteArrayOf(10),
                byteArrayOf(13)
            )
            for (cmd in finishCommands) {
                if (!safeWrite(cmd)) {
                    Log.w("WoosimHighQualityPrinter", "ESC* 완료 신호 전송 실패, 계속 진행")
                }
                delay(100)
            }

            verifyTransmissionComplete()
            // With the four 100 ms pauses and the status wait, about 3.9 s pass after the last
            // band before returning true.
            delay(3000)

            Log.d("WoosimHighQualityPrinter", "=== ESC * 명령 전체 인쇄 완료 ===")
            true
        } catch (e: Exception) {
            Log.e("WoosimHighQualityPrinter", "ESC * 명령 인쇄 실패", e)
            false
        }
    }

    /**
     * Only HARDWARE bitmaps are copied, because their pixels cannot be read on the CPU; the copy
     * is immutable. When copy returns null the original comes back, and a later step failing on it
     * is turned into false by the top-level catch.
     */
    internal fun ensureSoftwareBitmap(bitmap: Bitmap): Bitmap {
        return if (bitmap.config == Bitmap.Config.HARDWARE) {
            Log.d("WoosimHighQualityPrinter", "HARDWARE 비트맵을 ARGB_8888로 변환")
            bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: run {
                Log.e("WoosimHighQualityPrinter", "HARDWARE 비트맵 변환 실패, 원본 반환")
                bitmap
            }
        } else {
            bitmap
        }
    }

    /**
     * Stacks three parts top to bottom on a white ARGB_8888 canvas as wide as the image. First
     * comes the header from PrintHeaderComposer, which gets the service name only when
     * titlePrintEnabled is set. Then comes the image, and then the footer, built from the stored
     * URL as a QR code plus the stored description, only when footer_print_enabled is set in
     * AppSettings. Example: header 120, image 1000 and footer 400 give a 1520-pixel-high bitmap.
     * Header and footer are recycled after drawing; the input bitmap is left to the caller.
     */
    internal fun createSeparateLayout(bitmap: Bitmap, titlePrintEnabled: Boolean, serviceName: String, logoImage: Bitmap?, printDateTime: Boolean, imageUri: Uri? = null): Bitmap {
        Log.d("WoosimHighQualityPrinter", "=== 별도 레이아웃 생성 시작 ===")
        Log.d("WoosimHighQualityPrinter", "원본 이미지: ${bitmap.width}x${bitmap.height}")

        val totalWidth = bitmap.width

        // 1. 헤더 생성 (서비스명은 titlePrintEnabled인 경우에만)
        val headerBitmap = PrintHeaderComposer.composeHeader(totalWidth, logoImage, if (titlePrintEnabled) serviceName else null, printDateTime)
        // A null header adds no height and draws nothing.
        val headerHeight = headerBitmap?.height ?: 0

        // 2. 푸터 생성 (설정에서 켜진 경우에만)
        val prefs: SharedPreferences? = context?.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        // Without a context prefs is null and the footer stays off.
        val footerEnabled = prefs?.getBoolean("footer_print_enabled", false) ?: false
        val footerBitmap = if (footerEnabled) {
            val footerUrl = prefs?.getString("footer_url", "") ?: ""
            val footerDescription = prefs?.getString("footer_description", "") ?: ""
            // The QR code is requested at size 300 only for a non-blank URL, and a blank
            // description is passed as null.
            val qrBitmap = if (footerUrl.isNotBlank()) PrintFooterComposer.generateQrBitmap(footerUrl, 300) else null
            val footer = PrintFooterComposer.composeFooter(totalWidth, qrBitmap, footerDescription.takeIf { it.isNotBlank() })
            // The QR bitmap is recycled right after composeFooter returns, so the footer must
            // already hold its own pixels.
            qrBitmap?.recycle()
            footer
        } else null
        val footerHeight = footerBitmap?.height ?: 0

        Log.d("WoosimHighQualityPrinter", "헤더: ${headerHeight}px, 이미지: ${bitmap.height}px, 푸터: ${footerHeight}px")

        // 3. 최종 이미지 생성
        val totalHeight = bitmap.height + headerHeight + footerHeight
        val finalBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888)
        val finalCanvas = Canvas(finalBitmap)

        // 4. 전체 배경을 흰색으로 채움
        finalCanvas.drawColor(Color.WHITE)

        val paint = Paint().apply {
            isAntiAlias = true
        }

        var currentY = 0f

        // 5. 헤더 그리기
        headerBitmap?.let {
            // currentY advances by each part's height, so the parts never overlap.
            finalCanvas.drawBitmap(it, 0f, currentY, paint)
            currentY += headerHeight
            it.recycle()
        }

        // 6. 원본 이미지 그리기
        finalCanvas.drawBitmap(bitmap, 0f, currentY, paint)
        currentY += bitmap.height

        // 7. 푸터 그리기
        footerBitmap?.let {
            finalCanvas.drawBitmap(it, 0f, currentY, paint)
            it.recycle()
        }

        Log.d("WoosimHighQualityPrinter", "=== 별도 레이아웃 생성 완료: ${totalWidth}x${totalHeight} ===")
        return finalBitmap
    }
    
    /**
     * Draws onto a mutable ARGB_8888 copy of the same size: title or logo at the top left, date at
     * the top right and a watermark at the bottom right. Each sits on a white box that hides the
     * image beneath it. Sizes shrink by 0.7 on 80 mm paper, so the top band is 80 or 56 pixels
     * high.
     */
    internal fun applyOverlay(bitmap: Bitmap, titlePrintEnabled: Boolean, serviceName: String, logoImage: Bitmap?, printDateTime: Boolean, imageUri: Uri? = null): Bitmap {
        val overlaid = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(overlaid)

        // 80mm 비율 적용
        val scaleRatio = if (paperWidthMm == 80) 0.7f else 1.0f

        val textPaint = Paint().apply {
            isAntiAlias = true
            color = Color.BLACK
        }

        // 1. 좌측 상단에 서비스명 또는 로고
        if (titlePrintEnabled) {
            val headerHeight = (80 * scaleRatio).toInt()

            if (logoImage != null) {
                // HARDWARE 비트맵은 ARGB_8888 복사본 사용, 복사 실패 시 원본 사용
                val softLogo = if (logoImage.config == Bitmap.Config.HARDWARE) {
                    logoImage.copy(Bitmap.Config.ARGB_8888, false) ?: logoImage
                } else {
                    logoImage
                }
                // 헤더 높이에 맞추고 가로세로 비율 유지
                val logoHeight = (80 * scaleRatio).toInt()
                // The logo keeps its aspect ratio at band height: a 300×100 logo becomes 240×80,
                // or 168×56 on 80 mm paper.
                val logoWidth = (logoHeight * (softLogo.width.toFloat() / softLogo.height)).toInt()
                val scaledLogo = Bitmap.createScaledBitmap(softLogo, logoWidth, logoHeight, true)

                val whitePaint = Paint().apply {
                    color = Color.WHITE
                    style = Paint.Style.FILL
                }
                // The white box covers only the logo's width, not the whole band.
                canvas.drawRect(0f, 0f, logoWidth.toFloat(), headerHeight.toFloat(), whitePaint)
                canvas.drawBitmap(scaledLogo, 0f, 0f, textPaint)
            } else {
                // Text size is 28, or 19.6 on 80 mm; the baseline sits at the band middle plus
                // half the text size minus 2, which is 40 + 14 − 2 = 52 on 113 mm.
                textPaint.textSize = 28f * scaleRatio
                textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textPaint.textAlign = Paint.Align.LEFT

                val textWidth = textPaint.measureText(serviceName)

                val headerBackgroundPaint = Paint().apply {
                    color = Color.WHITE
                    style = Paint.Style.FILL
                }

                // The white box spans the measured text width and the full band height.
                canvas.drawRect(0f, 0f, textWidth, headerHeight.toFloat(), headerBackgroundPaint)

                canvas.drawText(serviceName, 0f, headerHeight / 2f + textPaint.textSize / 2f - 2f, textPaint)
            }
        }

        // 2. 우측 상단에 날짜/시간 (titlePrintEnabled와 관계없이)
        if (printDateTime) {
            val headerHeight = (80 * scaleRatio).toInt()
            // Unlike the other sizes, the date text size is picked as 20 or 28 directly instead of
            // being multiplied by scaleRatio.
            textPaint.textSize = if (paperWidthMm == 80) 20f else 28f
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textPaint.textAlign = Paint.Align.RIGHT
            
            // EXIF에서 촬영 시간 추출, 없으면 현재 시간
            val imageDateTime = if (imageUri != null && context != null) {
                // Uses the EXIF capture time of imageUri when both it and a context are present
                // and the lookup returns non-null; otherwise it uses the current time.
                getImageDateTimeFromExif(context, imageUri) ?: Date()
            } else {
                Date()
            }
            val dateFormat = SimpleDateFormat("yy.MM.dd(E) HH:mm", Locale.KOREAN)
            val dateTime = dateFormat.format(imageDateTime)
            val dateWidth = textPaint.measureText(dateTime)
            
            // Right margin is 50 on 80 mm and 20 otherwise; the right-aligned text ends at width −
            // margin with its baseline 4 pixels above the band bottom.
            val margin = if(paperWidthMm==80) 50f else 20f
            
            val whitePaint = Paint().apply {
                color = Color.WHITE
                style = Paint.Style.FILL
            }
            // The box runs from the text's left edge minus the margin to the right image edge, so
            // the margin area is whitened too.
            canvas.drawRect(overlaid.width - dateWidth - margin, 0f, overlaid.width.toFloat(), headerHeight.toFloat(), whitePaint)
            
            canvas.drawText(dateTime, overlaid.width - margin, headerHeight - 4f, textPaint)
        }
        
        // 3. 우측 하단에 워터마크 (흰 배경 위)
        val poweredByPaint = Paint().apply {
            // The watermark is drawn on every overlay, whatever the title and date flags.
            isAntiAlias = true
            color = Color.BLACK
            textSize = 24f * scaleRatio
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
            textAlign = Paint.Align.RIGHT
        }
        
        val poweredByText = "Powered by http://www.photoprint.example"
        val textWidth = poweredByPaint.measureText(poweredByText)
        // The box height uses the nominal text size rather than measured bounds: 24, or 16.8 on 80
        // mm, plus 12 of padding.
        val textHeight = 24f * scaleRatio
        
        val poweredByPadding = 12f
        // On 80 mm paper the white box and the text both move 30 pixels left.
        val poweredByOffsetX = if (paperWidthMm == 80) 30f else 0f
        
        val poweredByBackgroundPaint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        // The box reaches the right and bottom edges of the image.
        canvas.drawRect(overlaid.width - textWidth - poweredByPadding - poweredByOffsetX, overlaid.height - textHeight - poweredByPadding, overlaid.width.toFloat(), overlaid.height.toFloat(), poweredByBackgroundPaint)
        
        val rightMargin = 6f
        // The text ends 6 pixels, plus the 80 mm offset, from the right edge, with its baseline 6
        // pixels above the bottom, inside the white box.
        canvas.drawText(poweredByText, overlaid.width - rightMargin - poweredByOffsetX, overlaid.height - rightMargin, poweredByPaint)
        
        // The input bitmap is neither changed nor recycled; printHighQualityBMP frees this copy
        // after printing.
        return overlaid
    }
    
    /**
     * Flush and close are tried separately, so a failed flush still lets close run; both failures
     * are only logged and nothing is rethrown. Later prints on this instance would write to the
     * closed stream.
     */
    fun close() {
        try {
            try {
                outputStream.flush()
            } catch (e: Exception) {
                Log.w("WoosimHighQualityPrinter", "Error flushing stream: ${e.message}")
            }
            try {
                outputStream.close()
            } catch (e: Exception) {
                Log.w("WoosimHighQualityPrinter", "Error closing stream: ${e.message}")
            }
            Log.d("WoosimHighQualityPrinter", "프린터 연결 종료")
        } catch (e: IOException) {
            Log.e("WoosimHighQualityPrinter", "프린터 연결 종료 오류: ${e.message}")
        }
    }
}
