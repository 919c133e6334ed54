/*
 * Turns an Android bitmap into a black-and-white raster and streams it to a Woosim receipt printer
 * over a caller-supplied OutputStream. The public entry printHighQualityBMP runs on the IO
 * dispatcher. It first converts the image in memory: software copy, then scaling to the paper's
 * pixel width, optional contrast and brightness, grayscale, then dithering or thresholding. Only
 * after that does it write anything: it resets the printer, sends the density settings, then sends
 * the image either in ESC/POS page mode through WoosimImage or as ESC * 24-dot bands, and finally
 * feeds paper. Every byte goes through safeWrite, which flushes and pauses after each write, so
 * the timing of the whole job comes from the many fixed delays.
 */
package com.dratetia.smileprintauto.woosim_sdk.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.woosim.printer.WoosimCmd
import com.woosim.printer.WoosimImage
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Holds one open printer stream for its whole life and writes to it from suspend functions without
 * locking, so callers should run one print job at a time per instance. The context is only read
 * for the per-chunk delay setting in page mode. When it is null, the delay falls back to 10 ms.
 */
class WoosimHighQualityPrinter(
    private val outputStream: OutputStream,
    private val context: Context? = null,
    private val paperWidthMm: Int = 113
) {

    companion object {
        private const val TAG = "WoosimHighQualityPrinter"
        private const val debugTag = "WoosimHighQualityPrinter"
        const val ESC = 0x1B.toByte()
        private const val PRINTER_WIDTH_4INCH = 832  // 4인치 프린터의 최대 픽셀 너비
        /**
         * The printer width is PRINTER_WIDTH_80MM only when paperWidthMm is exactly 80. Every
         * other value, for example 58 or the default 113, gives this 800 px width.
         */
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
        // Moves the whole job onto Dispatchers.IO, because the stream writes block and the job
        // sleeps for seconds between steps.
        printHighQualityBMPBlock(bitmap, options, this@WoosimHighQualityPrinter)
    }

    /**
     * 고화질 BMP 인쇄 순서: 소프트웨어 비트맵 → 전처리 → 초기화 → 인쇄 모드 → 페이지 모드 또는 ESC * → 피드
     */
    private suspend fun printHighQualityBMPBlock(
        bitmap: Bitmap,
        options: BmpPrintOptions,
        printer: WoosimHighQualityPrinter
    ): Boolean = with(printer) {
        // Because `with` is inline, each `return false` below returns from
        // printHighQualityBMPBlock itself. Any exception thrown from conversion or sending ends in
        // the catch block as false.
        try {
            if (!isOutputStreamValid()) {
                Log.e(TAG, "출력 스트림이 유효하지 않음")
                return false
            }
            // Conversion happens before the printer is initialized. A failure while scaling or
            // dithering therefore leaves the printer without having received a single byte.
            val softwareBitmap = ensureSoftwareBitmap(bitmap)
            val processedBitmap = preprocessImage(softwareBitmap, options)
            if (!safeInitializePrinter()) {
                Log.e(TAG, "프린터 초기화 실패")
                return false
            }
            if (!safeSetHighQualityPrintMode(options)) {
                Log.e(TAG, "인쇄 모드 설정 실패")
                return false
            }
            // useWoosimImageAPI picks page mode, which also feeds paper itself. Otherwise the ESC
            // * band path runs, which does not feed.
            val printSuccess = if (options.useWoosimImageAPI) {
                printBitmapUsingPageMode(processedBitmap, options)
            } else {
                printBitmapUsingESCStar(processedBitmap)
            }
            // Only the ESC * path needs the extra feed here, because printBitmapUsingPageMode
            // already feeds feedLinesAfterPrint lines after leaving page mode.
            if (printSuccess && !options.useWoosimImageAPI && options.feedLinesAfterPrint > 0) {
                feedPaper(options.feedLinesAfterPrint)
            }
            // preprocessImage always ends with a freshly created monochrome bitmap, so this
            // condition holds after a normal run. The caller's own bitmap is never recycled here.
            if (processedBitmap != bitmap && processedBitmap != softwareBitmap) {
                processedBitmap.recycle()
            }
            if (softwareBitmap != bitmap) {
                softwareBitmap.recycle()
            }
            printSuccess
        } catch (e: Exception) {
            Log.e(TAG, "인쇄 오류: ${e.message}", e)
            false
        }
    }

    /**
     * 이미지 전처리 (크기 조정, 품질 개선)
     */
    private fun preprocessImage(original: Bitmap, options: BmpPrintOptions): Bitmap {
        Log.d(TAG, "=== preprocessImage 시작 ===")
        Log.d(TAG, "원본 크기: ${original.width}x${original.height}")
        Log.d(TAG, "useMaxWidth: ${options.useMaxWidth}")
        Log.d(TAG, "customWidth: ${options.customWidth}")

        // Scaling comes first so that enhancement and dithering only touch the final, smaller
        // pixel count. Each intermediate bitmap is recycled once it is replaced, unless it is the
        // caller's original.
        var processedBitmap = scaleImage(original, options.useMaxWidth, options.customWidth)

        if (options.enhanceQuality) {
            val enhancedBitmap = enhanceImageQuality(processedBitmap, options)
            // enhanceImageQuality always allocates a new bitmap, so this swap always happens when
            // enhancement is on.
            if (enhancedBitmap != processedBitmap) {
                if (processedBitmap != original) processedBitmap.recycle()
                processedBitmap = enhancedBitmap
            }
        }

        // convertToMonochrome also always allocates, so the scaled or enhanced intermediate is
        // freed here unless scaling returned the original unchanged.
        val monochromeBitmap = convertToMonochrome(processedBitmap, options)
        if (monochromeBitmap != processedBitmap && processedBitmap != original) {
            processedBitmap.recycle()
        }

        return monochromeBitmap
    }

    /**
     * 이미지 스케일 조정 (비율 유지)
     */
    private fun scaleImage(original: Bitmap, useMaxWidth: Boolean, customWidth: Int = 0): Bitmap {
        // Keeps the aspect ratio and never produces a width above printerWidth. The image is left
        // untouched only when it already fits, no custom width is given, and useMaxWidth is off.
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

        // Picks the target width by priority: customWidth, then useMaxWidth, then the original
        // width. For example, with printerWidth 800, customWidth 1000 gives 800, and a 400 px
        // image with useMaxWidth gives 800, which is an upscale.
        val targetWidth = when {
            customWidth > 0 -> minOf(customWidth, printerWidth)  // 지정된 폭 (프린터 최대 폭 제한)
            useMaxWidth -> printerWidth        // 프린터 최대 폭 (113mm: 800px, 80mm: 640px)
            else -> minOf(original.width, printerWidth)    // 원본 크기 또는 최대 너비
        }

        Log.d(TAG, "목표 너비: $targetWidth")

        // 비율 유지하며 스케일 계산 (가로세로 같은 비율로 적용)
        val scaleX = targetWidth.toFloat() / original.width
        val scaleY = scaleX  // 동일한 비율 적용
        val targetHeight = (original.height * scaleY).toInt()

        Log.d(TAG, "스케일 X: $scaleX, 스케일 Y: $scaleY")
        Log.d(TAG, "계산된 목표 크기: ${targetWidth}x${targetHeight}")

        // Passing filter=true asks for bilinear filtering, which keeps thin lines smoother before
        // thresholding.
        val scaledBitmap = Bitmap.createScaledBitmap(original, targetWidth, targetHeight, true)

        Log.d(TAG, "실제 생성된 스케일된 비트맵 크기: ${scaledBitmap.width}x${scaledBitmap.height}")

        // 높이 검증
        val expectedHeight = (original.height * scaleX).toInt()
        // Recomputes the same formula used for targetHeight and only logs the result. A mismatch
        // does not change the bitmap returned.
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
            // A null config, as well as HARDWARE, becomes ARGB_8888, so Bitmap.createBitmap always
            // gets a usable config.
            null, Bitmap.Config.HARDWARE -> Bitmap.Config.ARGB_8888
            else -> bitmap.config ?: Bitmap.Config.ARGB_8888
        }
        // Draws onto a new bitmap instead of changing the input, so the caller's bitmap stays
        // unchanged.
        val enhanced = Bitmap.createBitmap(bitmap.width, bitmap.height, config)

        val canvas = Canvas(enhanced)
        val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
            isDither = true
        }

        // Each RGB channel becomes contrast × value + brightness, and alpha is kept. For example,
        // contrast 1.2 and brightness -10 turn a channel value of 100 into 110. Results outside
        // 0..255 are clamped by the color filter.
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
        // Produces an opaque grayscale bitmap, then forces each pixel to pure black or pure white,
        // either with error diffusion or with a fixed cutoff.
        val width = bitmap.width
        val height = bitmap.height
        // RGB_565 has no alpha. Because the canvas is filled white before drawing, transparent
        // areas of the source print as white paper, not black.
        val monochrome = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

        val canvas = Canvas(monochrome)
        canvas.drawColor(Color.WHITE)
        val paint = Paint()

        // 그레이스케일 변환
        val colorMatrix = ColorMatrix().apply {
            // With zero saturation, red, green and blue become equal. That is why the later steps
            // read only the red channel.
            setSaturation(0f)
        }
        paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)

        // 디더링 적용 (선택적)
        if (options.enableDithering) {
            // Both methods change monochrome in place and use the same threshold value as the
            // cutoff.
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
        // Scans pixels row by row from the top-left corner. Each pixel is set to black or white,
        // and the rounding error is pushed onto neighbours that have not been visited yet. All of
        // this happens on an IntArray copy that is written back once at the end.
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        // 디더링 알고리즘 (간소화된 버전)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val index = y * width + x
                val pixel = pixels[index]
                // Red is shifted down from bits 16 to 23 of the ARGB int. Pixels already set to
                // BLACK read as 0 and pixels set to WHITE read as 255.
                val gray = (pixel shr 16) and 0xFF  // Red 채널 사용 (그레이스케일)

                val newPixel = if (gray < threshold) Color.BLACK else Color.WHITE
                // The error is what the chosen color fails to represent. For example, gray 100
                // with threshold 128 becomes black with error +100. Gray 200 becomes white with
                // error -55.
                val error = gray - if (newPixel == Color.BLACK) 0 else 255

                pixels[index] = newPixel

                // 오차 확산
                if (x + 1 < width) {
                    // Weights are 7/16 right, 3/16 lower-left, 5/16 below and 1/16 lower-right,
                    // using integer division. An error of 100 gives 43, 18, 31 and 6, so a few
                    // units are lost to truncation.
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

        // Copies the modified pixels back in one call. Up to this point the bitmap itself was not
        // changed.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    /**
     * 단순 임계값 적용
     */
    private fun applyThreshold(bitmap: Bitmap, threshold: Int) {
        // Cuts at the threshold without spreading error. With threshold 128, gray 127 becomes
        // black and gray 128 becomes white.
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
        // Targets outside the image are ignored. The new gray is clamped, so 240 + 43 is stored as
        // 255, and 10 - 55 is stored as 0, as an opaque gray pixel.
        if (x >= 0 && x < width && y >= 0 && y < height) {
            val index = y * width + x
            val pixel = pixels[index]
            val gray = (pixel shr 16) and 0xFF

            val newGray = maxOf(0, minOf(255, gray + error))
            pixels[index] = Color.rgb(newGray, newGray, newGray)
        }
    }

    /**
     * Only compares the stored stream reference with null. Nothing is written to the stream, and
     * nothing is read from it.
     */
    private fun isOutputStreamValid(): Boolean {
        return try {
            outputStream != null
        } catch (e: Exception) {
            Log.e(TAG, "출력 스트림 유효성 확인 실패", e)
            false
        }
    }

    /**
     * Sends the Woosim library's init command and then waits one second before anything else is
     * written. Any failure, including an exception, is reported as false instead of being thrown.
     */
    private suspend fun safeInitializePrinter(): Boolean {
        return try {
            Log.d(TAG, "안전한 프린터 초기화 시작...")

            // 출력 스트림 유효성 확인
            if (!isOutputStreamValid()) {
                Log.e(TAG, "출력 스트림이 유효하지 않음")
                return false
            }

            // 프린터 초기화
            if (!safeWrite(WoosimCmd.initPrinter())) return false

            // 초기화 후 대기
            delay(1000L)

            Log.d(TAG, "안전한 프린터 초기화 완료")
            true
        } catch (e: Exception) {
            Log.e(TAG, "안전한 프린터 초기화 실패", e)
            false
        }
    }

    /**
     * 프린터 초기화
     */
    private suspend fun initializePrinter() {
        // Throwing variant of safeInitializePrinter for callers that prefer an IOException over a
        // false result.
        if (!safeInitializePrinter()) {
            throw IOException("프린터 초기화 실패")
        }
    }
    
    /**
     * 안전한 스트림 쓰기 함수 (재시도 지원)
     */
    private suspend fun safeWrite(data: ByteArray, retryCount: Int = 1): Boolean {
        // Makes up to retryCount attempts. With the default of 1 there is no retry. Success
        // returns true straight away. For example, with retryCount 3, an IOException on attempts 1
        // and 2 waits 1 s each time, and a third failure leaves the loop and returns false.
        repeat(retryCount) { attempt ->
            try {
                if (!isOutputStreamValid()) {
                    Log.e(TAG, "출력 스트림이 유효하지 않음 (attempt ${attempt + 1})")
                    if (attempt < retryCount - 1) {
                        delay(500) // 재시도 전 잠시 대기
                        // return@repeat only ends this attempt, and the loop goes on to the next
                        // one. On the last attempt, the line below returns false instead.
                        return@repeat
                    }
                    return false
                }
                
                // Flushing on every call pushes each command or chunk out at once, and the 2 ms
                // pause spaces consecutive writes apart.
                outputStream!!.write(data)
                outputStream!!.flush()
                delay(2) // 각 명령어 후 2ms 대기
                return true
                
            } catch (e: IOException) {
                Log.w(TAG, "데이터 쓰기 실패 (attempt ${attempt + 1}/${retryCount}): ${e.message}")
                
                if (attempt < retryCount - 1) {
                    delay(1000) // 재시도 전 1초 대기
                } else {
                    Log.e(TAG, "모든 재시도 실패: ${e.message}", e)
                }
            } catch (e: Exception) {
                Log.e(TAG, "예상치 못한 쓰기 오류 (attempt ${attempt + 1}): ${e.message}", e)
                // A non-IO exception ends the call at once on the last attempt. On earlier
                // attempts it waits 1 s and tries again.
                if (attempt >= retryCount - 1) return false
                delay(1000)
            }
        }
        
        // Reached only when every attempt ended in an IOException.
        return false
    }

    /**
     * 안전한 고품질 인쇄 모드 설정
     */
    internal suspend fun safeSetHighQualityPrintMode(options: BmpPrintOptions): Boolean {
        // Sends two commands, each followed by a fixed pause. It stops at the first failed write
        // and never throws.
        return try {
            Log.d(TAG, "안전한 고품질 인쇄 모드 설정 시작...")
            
            // 1. 문자 크기 기본값 설정
            val setPrintWidthCommand = byteArrayOf(0x1D, 0x21, 0x00) // GS ! 0
            if (!safeWrite(setPrintWidthCommand)) return false
            delay(100) // 100ms 초기 대기
            
            // 2. 인쇄 농도 설정
            val setDensityCommand = byteArrayOf(
                0x1B, 0x37, options.printDensity.toByte(), 0xFF.toByte(), 0x02
            ) // ESC 7
            // printDensity is sent as a single byte, so values above 255 wrap modulo 256.
            if (!safeWrite(setDensityCommand)) return false
            
            delay(200) // 200ms 대기
            
            Log.d(TAG, "안전한 고품질 인쇄 모드 설정 완료 - 농도: ${options.printDensity}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "안전한 인쇄 모드 설정 실패", e)
            false
        }
    }

    /**
     * 고품질 프린트 모드 설정
     */
    private suspend fun setHighQualityPrintMode(options: BmpPrintOptions) {
        // Throwing wrapper around safeSetHighQualityPrintMode that turns a false result into an
        // IOException.
        if (!safeSetHighQualityPrintMode(options)) {
            throw IOException("인쇄 모드 설정 실패")
        }
    }

    /**
     * 전송 완료 확인
     */
    private suspend fun verifyTransmissionComplete(): Boolean {
        // Sends the DLE EOT status request but reads no reply. It returns true whether or not the
        // write succeeded.
        return try {
            val statusCommand = byteArrayOf(
                0x10, // DLE
                0x04  // EOT
            )

            if (safeWrite(statusCommand, retryCount = 1)) {
                delay(500)
                Log.d(TAG, "프린터 상태 확인 명령 전송 완료")
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "전송 완료 확인 실패: ${e.message}")
            true // 확인 실패해도 계속 진행
        }
    }

    /**
     * 용지 피드 - 라인 단위로 제어
     */
    suspend fun feedPaper(lines: Int) {
        // Tries three feed commands in order and moves on only when the previous write fails. An
        // exception drops to plain line feeds.
        try {
            Log.d(TAG, "용지 ${lines}줄 피드 시작")

            // 🔥 방법 1: ESC d (Feed n lines)
            val feedCommand = byteArrayOf(0x1B, 0x64, lines.toByte()) // ESC d n
            // The line count goes into one byte, so 300 lines would be sent as 44.
            val success = safeWrite(feedCommand)

            if (success) {
                // Waits 50 ms per line so the motor can finish, for example 150 ms for 3 lines.
                val waitTime = lines * 50L
                delay(waitTime)
                Log.d(TAG, "ESC d 명령으로 ${lines}줄 피드 성공")
            } else {
                // 🔥 방법 2: GS ( F (Feed by paper quantity)
                val gsFeedCommand = byteArrayOf(0x1D, 0x28, 0x46, 0x02, 0x00, 0x01, lines.toByte())
                // Fallback used only when the ESC d write failed.
                val gsSuccess = safeWrite(gsFeedCommand)

                if (gsSuccess) {
                    val waitTime = lines * 50L
                    delay(waitTime)
                    Log.d(TAG, "GS ( F 명령으로 ${lines}줄 피드 성공")
                } else {
                    // 🔥 방법 3: ESC J (Print and feed) - 개별 라인 피드
                    val feedUnit = 30  // 피드 단위
                    // Last command fallback: one ESC J of 30 units per line. The results of these
                    // writes are ignored.
                    repeat(lines) {
                        val printFeedCommand = byteArrayOf(0x1B, 0x4A, feedUnit.toByte()) // ESC J n
                        safeWrite(printFeedCommand)
                        delay(30)
                    }
                    Log.d(TAG, "ESC J 명령으로 ${lines}줄 피드 완료")
                }
            }
        } catch (e: Exception) {
            // Any exception, cancellation of a delay included, ends up here. The results of the LF
            // writes are also ignored.
            Log.e(TAG, "용지 피드 실패: ${e.message}")
            // 최종 대안으로 LF만 사용
            repeat(lines) {
                safeWrite(byteArrayOf(0x0A))
                delay(30)
            }
        }
    }

    /**
     * 페이지 모드를 사용하여 이미지를 인쇄
     * @param bitmap 인쇄할 전체 비트맵
     */
    suspend fun printBitmapUsingPageMode(bitmap: Bitmap, options: BmpPrintOptions): Boolean {
        // Prints the image as one page-mode region: enter page mode, set the print area, send the
        // WoosimImage data in 512-byte chunks, leave page mode, reset, then feed. It returns false
        // on the first failed setup or data write. The writes for exit, reset and feed do not
        // affect the result.
        try {
            val fullWidth = bitmap.width
            val fullHeight = bitmap.height
            val pageHeight = options.pageHeight

            Log.d(debugTag, "=== 페이지 모드 인쇄 시작 ===")
            Log.d(debugTag, "전체 이미지: ${fullWidth}x${fullHeight}")
            Log.d(debugTag, "페이지 높이: $pageHeight")

            // 2. 페이지 단위로 인쇄
            val totalPages = 1
            // totalPages is fixed at 1, so only rows 0 to pageHeight-1 are sent. For a 800x1500
            // image with pageHeight 1000, rows 1000 and later are not printed.
            for (pageIndex in 0 until totalPages) {
                val currentPageY = pageIndex * pageHeight
                // When pageHeight is larger than the image, the full height is used. A pageHeight
                // of 0 or less makes createBitmap throw, and the catch block returns false.
                val currentPageHeight = minOf(pageHeight, fullHeight - currentPageY)

                Log.d(debugTag, "페이지 ${pageIndex + 1}/$totalPages 인쇄 중... (y=${currentPageY}~${currentPageY + currentPageHeight - 1})")

                // 2a. 페이지 모드 진입
                val enterPageMode = byteArrayOf(0x1B, 0x4C) // ESC L
                // Enters page mode with ESC L. The print area below must be set after this
                // command.
                if (!safeWrite(enterPageMode)) {
                    Log.e(debugTag, "페이지 모드 진입 실패")
                    return false
                }
                delay(100)

                // 2b. 인쇄 영역 설정 (ESC W)
                val setPrintArea = byteArrayOf(
                    0x1B, 0x57,
                    0x00, 0x00,
                    0x00, 0x00,
                    (fullWidth and 0xFF).toByte(),
                    (fullWidth shr 8 and 0xFF).toByte(),
                    (currentPageHeight and 0xFF).toByte(),
                    (currentPageHeight shr 8 and 0xFF).toByte()
                )
                // ESC W takes x, y, width and height as 16-bit little-endian values, with x and y
                // fixed at 0. For example, width 800 is sent as 0x20, 0x03.
                if (!safeWrite(setPrintArea)) {
                    Log.e(debugTag, "인쇄 영역 설정 실패")
                    return false
                }
                delay(100)

                // 2c. 페이지 비트맵 생성
                val pageBitmap = Bitmap.createBitmap(bitmap, 0, currentPageY, fullWidth, currentPageHeight)
                Log.d(debugTag, "페이지 비트맵 생성: ${pageBitmap.width}x${pageBitmap.height}")

                // 2d. 페이지 이미지 변환
                val imageData = WoosimImage.printBitmap(0, 0, pageBitmap.width, pageBitmap.height, pageBitmap)
                Log.d(debugTag, "페이지 ${pageIndex + 1} 데이터 크기: ${imageData.size} bytes")

                // 2e. 전송
                val maxChunkSize = 512
                var offset = 0
                // Sends the data in 512-byte slices. The last slice may be shorter, for example
                // 1300 bytes go out as 512, 512 and 276.
                while (offset < imageData.size) {
                    val chunkSize = minOf(maxChunkSize, imageData.size - offset)
                    val chunk = imageData.sliceArray(offset until offset + chunkSize)
                    if (!safeWrite(chunk)) {
                        Log.e(debugTag, "페이지 ${pageIndex + 1} 데이터 전송 실패 at $offset bytes")
                        pageBitmap.recycle()
                        return false
                    }
                    offset += chunkSize
                    // Reads the delay from the "AppSettings" preferences for every chunk, so a
                    // change made during a job applies from the next chunk on.
                    val delayTime = context?.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                        ?.getInt("printer_delay", 10) ?: 10
                    delay(delayTime.toLong())
                }
                Log.e(debugTag, "페이지 ${pageIndex + 1} 데이터 전송   at $offset bytes")

                // Recycled only after all chunks have been sent. The failure path above recycles
                // it before returning.
                pageBitmap.recycle()

                delay(500) // 페이지 데이터 전송 완료 후 대기
                Log.d(debugTag, "페이지 ${pageIndex + 1}/$totalPages 인쇄 완료")
            }

            // 3. 페이지 모드 종료 및 표준 모드 전환 - 프린터 상태 초기화
            Log.d(debugTag, "페이지 모드 종료 및 표준 모드 전환")
            // Leaves page mode with ESC S, as labelled. The result of the write is not checked.
            val exitPageMode = byteArrayOf(0x1B, 0x53) // ESC S
            safeWrite(exitPageMode)
            delay(100)

            // 표준 모드 전환 및 프린터 상태 초기화
            val initCommand = byteArrayOf(0x1B, 0x40) // ESC @
            // ESC @ resets the printer to its default state before the feed, so earlier mode
            // settings do not affect the feed.
            safeWrite(initCommand)
            delay(200)

            // 4. 인쇄 완료 후 지정된 라인수만큼 용지피드 실행 - 여러 방법 시도
            if (options.feedLinesAfterPrint > 0) {
                Log.d(debugTag, "표준 모드에서 ${options.feedLinesAfterPrint}줄 피드 실행")

                // 표준 ESC/POS 명령어로 용지 피드 (ESC d n)
                val feedCommand = byteArrayOf(0x1B, 0x64, options.feedLinesAfterPrint.toByte())
                var feedSuccess = false

                // Waits 100 ms per fed line, for example 500 ms for 5 lines.
                if (safeWrite(feedCommand)) {
                    delay(options.feedLinesAfterPrint * 100L)
                    Log.d(debugTag, "ESC d 명령으로 ${options.feedLinesAfterPrint}줄 피드 완료")
                    feedSuccess = true
                } else {
                    Log.w(debugTag, "ESC d 실패, ESC J 명령 시도")

                    // ESC J 명령으로 여러 줄 나누어 피드 실행
                    for (i in 1..options.feedLinesAfterPrint) {
                        // Each ESC J feeds 0x18, that is 24 units. feedSuccess becomes true if any
                        // one of these writes works.
                        val escJCommand = byteArrayOf(0x1B, 0x4A, 0x18) // ESC J n
                        if (safeWrite(escJCommand)) {
                            delay(50)
                            feedSuccess = true
                        }
                    }
                    Log.d(debugTag, "ESC J 명령으로 ${options.feedLinesAfterPrint}줄 피드 완료")
                }

                // 모든 피드 명령이 실패한 경우에만 LF 사용
                if (!feedSuccess) {
                    // Runs only when the ESC d write and every ESC J write failed.
                    Log.w(debugTag, "모든 피드 명령 실패, LF 사용")
                    for (i in 1..options.feedLinesAfterPrint) {
                        safeWrite(byteArrayOf(0x0A)) // LF
                        delay(50)
                    }
                    Log.d(debugTag, "LF로 ${options.feedLinesAfterPrint}줄 피드 완료")
                }
            }

            Log.d(debugTag, "=== 페이지 모드 전체 인쇄 완료 (${options.feedLinesAfterPrint}줄 피드 포함) ===")
            return true

        } catch (e: Exception) {
            Log.e(debugTag, "페이지 모드 인쇄 실패", e)
            return false
        }
    }

    // 상태 변수
    private var isConnected = false

    // 프린터 정보
    private var printerModel = ""
    private var firmwareVerison  = ""

    // 스레드 및 핸들러
    private var notificationThread: Thread? = null
    private var hThreadEvent: HandlerThread? = null
    private var hEventHandler: Handler? = null

    /**
     * WoosimImage API로 비트맵 인쇄
     */
    private suspend fun printBitmapUsingWoosimImage(bitmap: Bitmap): Boolean {
        // Prints through the WoosimImage library in standard mode. It first sends a reset, then
        // checks that the generated data is not suspiciously small, then streams it in 512-byte
        // chunks. It also writes line-end bytes and a status request, and waits 2 s before
        // reporting success.
        return try {
            Log.d(TAG, "WoosimImage API 사용하여 인쇄: ${bitmap.width}x${bitmap.height}")

            // 프린터 초기화
            val initCmd = byteArrayOf(ESC, '@'.code.toByte())
            safeWrite(initCmd)
            delay(500)  // 안정화를 위해 대기

            // WoosimImage.printBitmap으로 이미지 데이터 생성
            Log.d(TAG, "=== WoosimImage.printBitmap 호출 ===")
            Log.d(TAG, "WoosimImage 매개변수: x=0, y=0, width=${bitmap.width}, height=${bitmap.height}")

            // 입력 비트맵 정보
            val originalBitmapWidth = bitmap.width
            val originalBitmapHeight = bitmap.height
            val bitmapConfig = bitmap.config
            Log.d(TAG, "WoosimImage 입력 비트맵 정보: ${originalBitmapWidth}x${originalBitmapHeight}, config=${bitmapConfig}")

            val imageData = WoosimImage.printBitmap(0, 0, bitmap.width, bitmap.height, bitmap)
            Log.d(TAG, "WoosimImage.printBitmap 결과 데이터 크기: ${imageData.size} bytes")
            
            // 예상 데이터 크기 정보 로깅
            val expectedMonochromeSize = (bitmap.width * bitmap.height) / 8
            val expectedByteSize = bitmap.width * bitmap.height
            val expectedColorSize = bitmap.width * bitmap.height * 3
            // These size estimates are only logged and do not affect what is sent.
            val expectedESCPOSSize = (bitmap.height / 24 + 1) * bitmap.width * 3 + bitmap.height
            
            Log.d(TAG, "WoosimImage 기대 데이터 크기:")
            Log.d(TAG, "  - 1비트 모노크롬: ${expectedMonochromeSize} bytes")
            Log.d(TAG, "  - 8비트 그레이스케일: ${expectedByteSize} bytes")
            Log.d(TAG, "  - 24비트 RGB: ${expectedColorSize} bytes")
            Log.d(TAG, "  - ESC/POS 예상: ${expectedESCPOSSize} bytes")
            Log.d(TAG, "  - 실제 생성: ${imageData.size} bytes")
            
            // WoosimImage 데이터 형식 분석을 위한 비트맵 높이 추정
            val estimatedHeightFromMonochrome = (imageData.size * 8) / bitmap.width
            val estimatedHeightFromByte = imageData.size / bitmap.width
            Log.d(TAG, "WoosimImage 데이터로 추정한 높이:")
            Log.d(TAG, "  - 1비트 가정시: ${estimatedHeightFromMonochrome} 픽셀 (vs 실제 ${bitmap.height})")
            Log.d(TAG, "  - 8비트 가정시: ${estimatedHeightFromByte} 픽셀 (vs 실제 ${bitmap.height})")

            // 데이터 시작 부분 로그 (처음 100바이트)
            val dataPreviewSize = minOf(100, imageData.size)
            val dataHex = imageData.take(dataPreviewSize).joinToString(" ") { "%02X".format(it) }
            Log.d(TAG, "WoosimImage 데이터 시작 100바이트: $dataHex")

            if (imageData.size > 200) {
                val dataEnd = imageData.takeLast(100).joinToString(" ") { "%02X".format(it) }
                Log.d(TAG, "WoosimImage 데이터 끝 100바이트: $dataEnd")
            }

            // 높이 검증: 실제 생성된 데이터가 원본 높이의 20%만 처리하는지 확인
            val height20Percent = (originalBitmapHeight * 0.2).toInt()
            val expected20PercentDataSize = (originalBitmapWidth * height20Percent) / 8
            Log.d(TAG, "*** 높이 20% 제한 검사 ***")
            Log.d(TAG, "20% 높이: $height20Percent 픽셀")
            Log.d(TAG, "20% 예상 데이터: $expected20PercentDataSize bytes")
            Log.d(TAG, "실제 데이터: ${imageData.size} bytes")
            
            if (imageData.size <= expected20PercentDataSize * 1.2) {
                Log.w(TAG, "*** 경고: WoosimImage API가 20% 높이만 처리한 것으로 보임! ***")
                Log.w(TAG, "*** ESC * 방식으로 전환 권장 ***")
                Log.w(TAG, "*** WoosimImage API 사용을 중단하고 false 반환 ***")
                
                return false
            } else {
                Log.d(TAG, "✓ WoosimImage 데이터 크기 검증 통과 - 정상 처리 진행")
            }

            // 작은 청크 크기로 데이터를 나누어 전송
            val chunkSize = 512
            var pos = 0
            
            Log.d(TAG, "WoosimImage 전체 데이터 전송 시작: ${imageData.size} bytes (청크: ${chunkSize}bytes)")
            
            // Each slice runs to at most chunkSize bytes. A failed write returns false, leaving
            // part of the image already sent.
            while (pos < imageData.size) {
                val end = minOf(pos + chunkSize, imageData.size)
                val chunk = imageData.sliceArray(pos until end)
                val writeResult = safeWrite(chunk)
                
                if (!writeResult) {
                    Log.e(TAG, "WoosimImage 데이터 전송 실패 at ${pos}/${imageData.size} bytes")
                    return false
                }
                
                pos = end
                
                // 진행 상황 로그
                if (pos % (chunkSize * 2) == 0 || pos == imageData.size) {
                    // Logged every 1024 bytes and at the end. For example, 3000 of 6000 bytes
                    // reads as 50%.
                    val progress = (pos * 100) / imageData.size
                    Log.d(TAG, "WoosimImage 전송 진행률: $progress% ($pos/${imageData.size} bytes)")
                }
                
                // 청크 간 대기
                val waitTime = when {
                    chunk.size < chunkSize -> 10L  // 마지막 청크는 빠르게
                    else -> 20L
                }
                delay(waitTime)
                
                // 매 20청크마다 버퍼 안정화를 위한 추가 대기
                if (pos % (chunkSize * 20) == 0 && pos > 0) {
                    // This extra pause happens every 10240 bytes, which is every 20 full chunks.
                    Log.d(TAG, "WoosimImage 버퍼 안정화 대기 (${pos} bytes 전송 완료)")
                    delay(200)  // 버퍼 안정화를 위한 추가 대기
                }
            }
            
            Log.d(TAG, "WoosimImage 전체 데이터 전송 완료: $pos bytes")
            
            // 이미지 전송 완료 후 종료 신호 전송
            val endCommands = listOf(
                byteArrayOf(0x0A),  // Line Feed
                byteArrayOf(0x0D),  // Carriage Return  
                byteArrayOf(0x0A)   // 추가 Line Feed
            )
            
            // Write failures here are only logged. Each byte is followed by a 50 ms pause.
            for (cmd in endCommands) {
                val endResult = safeWrite(cmd)
                if (!endResult) {
                    Log.w(TAG, "완료 신호 전송 실패, 계속 진행")
                }
                delay(50)
            }

            // 전송 완료 검증 (결과와 관계없이 계속 진행)
            verifyTransmissionComplete()
            
            // 프린터 내부 처리 완료 대기
            delay(2000)
            Log.d(TAG, "WoosimImage API 인쇄 완료")

            true

        } catch (e: Exception) {
            Log.e(TAG, "WoosimImage API 인쇄 실패", e)
            false
        }
    }


    /**
     * Sends the image as horizontal bands 24 dots high. Each band is the ESC * header, then three
     * bytes per column, then an ESC J feed of the band height. Any failed header, data or feed
     * write aborts with false. After the last band, CR/LF bytes and a status request are sent,
     * followed by a 3 s wait.
     */
    private suspend fun printBitmapUsingESCStar(bitmap: Bitmap): Boolean {
        return try {
            Log.d(TAG, "ESC * 명령 사용하여 인쇄: ${bitmap.width}x${bitmap.height}")

            val width = bitmap.width
            val height = bitmap.height
            // Mode 0x21 is the 24-dot mode named in the comment, with three data bytes per column.
            val mode = 0x21 // 24-dot double-density
            val bandHeight = 24

            // 명확한 데이터 계산
            val totalBands = (height + bandHeight - 1) / bandHeight  // 올림 계산
            val bytesPerLine = 3 // 24비트 = 3바이트
            // The rounded-up band count times width times 3. For example, height 1000 gives 42
            // bands, and with width 800 that is 100800 bytes.
            val totalDataSize = totalBands * width * bytesPerLine

            Log.d(TAG, "=== ESC * 인쇄 시작 ===")
            Log.d(TAG, "ESC * 입력 비트맵: ${width}x${height}")
            Log.d(TAG, "ESC * 총 라인 수: ${totalBands}개 (24도트 단위)")
            Log.d(TAG, "ESC * 기대 총 데이터 량: ${totalDataSize} bytes")

            var processedPixels = 0
            var currentBand = 0

            // Each pass handles rows y to y+23. The last band of a height that is not a multiple
            // of 24 leaves its missing rows as zero bits.
            for (y in 0 until height step bandHeight) {
                currentBand++
                Log.d(TAG, "ESC* 라인 ${currentBand}/${totalBands} 처리 중 (y=${y}~${minOf(y + 23, height - 1)})")

                // ESC* 명령어 전송
                val command = byteArrayOf(
                    0x1B, 0x2A, mode.toByte(),
                    (width and 0xFF).toByte(),
                    ((width shr 8) and 0xFF).toByte()
                )

                // Width goes into nL and nH as little-endian. Width 800 becomes 0x20, 0x03, which
                // matches the 2400 data bytes sent for this band.
                if (!safeWrite(command)) {
                    Log.e(TAG, "ESC * 명령 전송 실패 at line $currentBand")
                    return false
                }
                delay(5)

                // 라인 데이터 생성
                val lineData = ByteArray(width * bytesPerLine)
                var dataIndex = 0

                for (x in 0 until width) {
                    val columnBytes = ByteArray(bytesPerLine)

                    // 24도트 세로 데이터 생성
                    for (bit in 0..23) {
                        if (y + bit < height) {
                            val pixel = bitmap.getPixel(x, y + bit)
                            // Reads the blue byte. After convertToMonochrome every pixel is pure
                            // black or pure white, so this gives the same result as the red
                            // channel used earlier.
                            val gray = pixel and 0xFF

                            if (gray < 128) { // 검은색 픽셀
                                // The top dot goes to the highest bit of the first byte. For
                                // example, bit 10 sets bit 5 of the second byte, since 10/8 = 1
                                // and 7 - 2 = 5.
                                val byteIndex = bit / 8
                                val bitPosition = 7 - (bit % 8)
                                columnBytes[byteIndex] = (columnBytes[byteIndex].toInt() or (1 shl bitPosition)).toByte()
                            }
                        }
                    }

                    // 열 데이터 추가
                    lineData[dataIndex++] = columnBytes[0]
                    lineData[dataIndex++] = columnBytes[1]
                    lineData[dataIndex++] = columnBytes[2]
                }

                // 데이터 분할 전송 (버퍼 오버플로 방지)
                val chunkSize = 256
                var sentBytes = 0

                // An 800 px band of 2400 bytes goes out as nine 256-byte chunks, each followed by
                // 20 ms, then a final 96-byte chunk followed by 10 ms.
                while (sentBytes < lineData.size) {
                    val remainingBytes = lineData.size - sentBytes
                    val currentChunkSize = minOf(chunkSize, remainingBytes)

                    val chunk = lineData.sliceArray(sentBytes until sentBytes + currentChunkSize)

                    if (!safeWrite(chunk)) {
                        Log.e(TAG, "ESC* 라인 $currentBand 데이터 전송 실패 at ${sentBytes}/${lineData.size} bytes")
                        return false
                    }

                    sentBytes += currentChunkSize

                    // 청크 크기에 따라 지연
                    if (currentChunkSize == chunkSize) {
                        delay(20)  // 보통 청크
                    } else {
                        delay(10)  // 마지막 청크는 짧게
                    }

                    // 버퍼 비우기 대기 (10번마다)
                    if (sentBytes % (chunkSize * 10) == 0 && sentBytes > 0) {
                        // Fires when sentBytes reaches a multiple of 2560, that is after each
                        // tenth full chunk.
                        Log.d(TAG, "ESC* 라인 $currentBand 버퍼 비우기 대기 (${sentBytes} bytes)")
                        delay(100)
                    }
                }

                // 중요: 각 라인 끝에 줄바꿈 명령 전송
                val newlineCommand = byteArrayOf(0x1B, 0x4A, bandHeight.toByte()) // ESC J n (band-height feed)
                // The band-height feed follows each band's data. A failure here aborts the whole job, just like
                // a data failure.
                if (!safeWrite(newlineCommand)) {
                    Log.e(TAG, "줄바꿈 명령 전송 실패 at line $currentBand")
                    return false
                }
                delay(50) // 줄바꿈 후 추가 지연

                // Adds a full 24 rows per band, the partial last band included. For example,
                // height 1000 ends at 1008.
                processedPixels += 24
                val actualProcessed = minOf(y + 24, height) - y
                val progress = (currentBand * 100) / totalBands
                Log.d(TAG, "ESC * 진행: ${progress}% (${currentBand}/${totalBands}라인, y=${y}, 실제처리:${actualProcessed}픽셀)")
            }

            // ESC* 명령 완료 검증 및 처리
            Log.d(TAG, "=== ESC * 모든 라인 처리 완료 ===")
            Log.d(TAG, "ESC * 처리된 라인: ${currentBand}/${totalBands}")
            Log.d(TAG, "ESC * 처리된 총 픽셀: ${processedPixels} / ${height}")

            if (processedPixels < height) {
                Log.w(TAG, "*** 경고: 예상보다 적은 픽셀이 처리되었습니다! ***")
                Log.w(TAG, "*** 기대: ${height}픽셀, 실제: ${processedPixels}픽셀 ***")
            }

            // 완료 신호
            val completionSignals = listOf(
                byteArrayOf(0x0A),       // LF
                byteArrayOf(0x0D),       // CR
                byteArrayOf(0x0A),       // LF
                byteArrayOf(0x0D)        // CR
            )

            // Completion bytes are sent even if some fail. Each one is followed by 100 ms.
            for (signal in completionSignals) {
                if (!safeWrite(signal)) {
                    Log.w(TAG, "ESC* 완료 신호 전송 실패, 계속 진행")
                }
                delay(100)
            }

            // 전송 완료 검증
            verifyTransmissionComplete()

            // 충분한 완료 대기
            delay(3000)

            Log.d(TAG, "=== ESC * 명령 전체 인쇄 완료 ===")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "ESC * 명령 인쇄 실패", e)
            return false
        }
    }

    /**
     * Flush and close each have their own try block, so a failed flush still leads to a close
     * attempt. Neither failure reaches the caller.
     */
    fun close() {
        try {
            // Safe cleanup
            try {
                outputStream.flush()
            } catch (e: Exception) {
                Log.w(TAG, "Error flushing stream: ${e.message}")
            }

            try {
                outputStream.close()
            } catch (e: Exception) {
                Log.w(TAG, "Error closing stream: ${e.message}")
            }

            Log.d(TAG, "프린터 연결 종료")
        } catch (e: IOException) {
            Log.e(TAG, "프린터 연결 종료 오류: ${e.message}")
        }
    }

    /**
     * Only HARDWARE bitmaps are copied, into an immutable ARGB_8888 bitmap. If the copy returns
     * null, the hardware original is passed on. Any other config is returned as the same object,
     * which the caller's recycle checks depend on.
     */
    private fun ensureSoftwareBitmap(bitmap: Bitmap): Bitmap {
        return if (bitmap.config == Bitmap.Config.HARDWARE) {
            Log.d(TAG, "HARDWARE 비트맵을 ARGB_8888로 변환")
            bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: run {
                Log.e(TAG, "HARDWARE 비트맵 변환 실패, 원본 반환")
                bitmap
            }
        } else {
            bitmap
        }
    }
}
