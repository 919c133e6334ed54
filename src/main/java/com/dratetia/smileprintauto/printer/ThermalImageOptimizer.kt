/*
 * Turns an Android bitmap into a row-major array of dark/light dots for a thermal printer, and
 * also returns the processed bitmap. The input is first scaled to the target width, keeping its
 * aspect ratio. It is then copied into a mutable ARGB_8888 bitmap, whose pixel array goes through
 * in-place passes in a fixed order: contrast, gamma, sharpening, text edges and fine lines, each
 * switched by OptimizationSettings. Finally it is thresholded, with optional 4x4 Bayer dithering.
 * The caller owns the returned bitmap and frees it through OptimizationResult.recycle; the input
 * bitmap is neither modified nor recycled here.
 */
package com.dratetia.smileprintauto.printer

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log

import kotlin.math.abs
import kotlin.math.pow

/**
 * 열전사 프린터용 이미지 최적화 엔진
 */
class ThermalImageOptimizer {
    
    companion object {
        private const val TAG = "ThermalImageOptimizer"
        
        // WSP-i450 특화 설정
        private const val MAX_PRINT_WIDTH = 832  // 최대 인쇄 폭 (dots)
        private const val PRINTER_DPI = 203      // WSP-i450 해상도
        private const val DOTS_PER_MM = 8        // 203DPI ≈ 8dots/mm
        
        // 이미지 최적화 계수
        private const val CONTRAST_ENHANCEMENT_FACTOR = 1.4f
        /**
         * Sharpening blend weight: above 1 the result overshoots the kernel output, so edges gain
         * more than the raw kernel gives.
         */
        private const val SHARPENING_STRENGTH = 1.2f
        /**
         * Tables are built with exponent 1/0.8 = 1.25, which darkens midtones: 128 maps to about
         * 107.
         */
        private const val GAMMA_CORRECTION = 0.8f
        
        // 디더링 매트릭스 (4x4 Bayer 매트릭스)
        private val DITHER_MATRIX = arrayOf(
            intArrayOf(0, 8, 2, 10),
            intArrayOf(12, 4, 14, 6),
            intArrayOf(3, 11, 1, 9),
            intArrayOf(15, 7, 13, 5)
        )
        
        // 샤프닝 커널
        private val SHARPEN_KERNEL = floatArrayOf(
            0f, -1f, 0f,
            -1f, 5f, -1f,
            0f, -1f, 0f
        )
    }
    
    /**
     * binaryData holds one entry per pixel in row-major order, where true marks a dark dot;
     * finalWidth times finalHeight equals its size.
     */
    data class OptimizationResult(
        val optimizedBitmap: Bitmap,
        val binaryData: BooleanArray,
        val finalWidth: Int,
        val finalHeight: Int,
        val compressionRatio: Float
    ) {
        /**
         * Overridden because a data class compares array properties by reference, so two results
         * with equal dot contents would otherwise differ.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as OptimizationResult
            if (optimizedBitmap != other.optimizedBitmap) return false
            if (!binaryData.contentEquals(other.binaryData)) return false
            if (finalWidth != other.finalWidth) return false
            if (finalHeight != other.finalHeight) return false
            return compressionRatio == other.compressionRatio
        }
        
        override fun hashCode(): Int {
            var result = optimizedBitmap.hashCode()
            result = 31 * result + binaryData.contentHashCode()
            result = 31 * result + finalWidth
            result = 31 * result + finalHeight
            result = 31 * result + compressionRatio.hashCode()
            return result
        }
        
        /**
         * The guard lets recycle be called more than once; after it, optimizedBitmap can no longer
         * be drawn or read.
         */
        fun recycle() {
            if (!optimizedBitmap.isRecycled) {
                optimizedBitmap.recycle()
            }
        }
    }
    
    /**
     * threshold is a gray level from 0 to 255 below which a pixel prints dark; targetWidth becomes
     * the output width exactly, for narrower and wider inputs alike.
     */
    data class OptimizationSettings(
        val targetWidth: Int = MAX_PRINT_WIDTH,
        val enableContrastEnhancement: Boolean = true,
        val enableSharpening: Boolean = true,
        val enableGammaCorrection: Boolean = true,
        val enableDithering: Boolean = true,
        val enableTextOptimization: Boolean = true,
        val threshold: Int = 128,
        val preserveFineline: Boolean = true
    )
    
    /**
     * 메인 최적화 함수 - 이미지를 열전사 프린터에 최적화
     */
    fun optimizeForThermalPrinter(
        inputBitmap: Bitmap,
        settings: OptimizationSettings = OptimizationSettings()
    ): OptimizationResult {
        
        /**
         * Runs resize, preprocessing and binarization in that order, because each stage consumes
         * the bitmap produced by the one before.
         */
        Log.d(TAG, "=== WSP-i450 이미지 최적화 시작 ===")
        Log.d(TAG, "입력: ${inputBitmap.width}x${inputBitmap.height}")
        Log.d(TAG, "설정: $settings")
        
        /**
         * Failures are logged and rethrown unchanged, so callers still see the original exception.
         */
        try {
            // 1. 크기 조정 (프린터 해상도로)
            val resizedBitmap = resizeForOptimalPrinting(inputBitmap, settings.targetWidth)
            Log.d(TAG, "크기 조정: ${resizedBitmap.width}x${resizedBitmap.height}")
            
            // 2. 전처리 (이미지 개선)
            val preprocessedBitmap = applyThermalPreprocessing(resizedBitmap, settings)
            Log.d(TAG, "전처리 완료")
            
            // 3. 이진화 (1비트 변환)
            val binaryData = convertToBinary(preprocessedBitmap, settings)
            Log.d(TAG, "바이너리 변환 완료: ${binaryData.size} bytes")
            
            // Preprocessing only copies the bitmap, so these dimensions equal the resized size.
            val finalWidth = preprocessedBitmap.width
            val finalHeight = preprocessedBitmap.height
            // Compares the input's byte count at 4 bytes per pixel with one unit per output pixel;
            // for example, 1664x1000 scaled to 832x500 gives 6,656,000 / 416,000 = 16.
            val compressionRatio = calculateCompressionRatio(inputBitmap, preprocessedBitmap)
            
            // 리소스 정리
            if (resizedBitmap != inputBitmap && resizedBitmap != preprocessedBitmap) {
                // The resized bitmap is only an intermediate, because preprocessing always works
                // on a copy; the input itself is never recycled.
                resizedBitmap.recycle()
            }
            
            Log.d(TAG, "=== WSP-i450 이미지 최적화 완료 ===")
            
            return OptimizationResult(
                optimizedBitmap = preprocessedBitmap,
                binaryData = binaryData,
                finalWidth = finalWidth,
                finalHeight = finalHeight,
                compressionRatio = compressionRatio
            )
            
        } catch (e: Exception) {
            Log.e(TAG, "이미지 최적화 실패", e)
            throw e
        }
    }
    
    /**
     * 1단계: 프린터 해상도에 맞춰 최적 크기 조정
     */
    private fun resizeForOptimalPrinting(bitmap: Bitmap, targetWidth: Int): Bitmap {
        val originalWidth = bitmap.width
        val originalHeight = bitmap.height
        
        // Returning the same instance skips scaling entirely, leaving the height unchanged as
        // well.
        if (originalWidth == targetWidth) {
            Log.d(TAG, "크기 조정 불필요")
            return bitmap
        }
        
        // 비율 유지하면서 너비 조정
        val aspectRatio = originalHeight.toFloat() / originalWidth.toFloat()
        // Truncates toward zero; for example, 1000x750 scaled to width 832 gives 0.75 × 832 = 624
        // rows.
        val newHeight = (targetWidth * aspectRatio).toInt()
        
        Log.d(TAG, "크기 조정: ${originalWidth}x${originalHeight} -> ${targetWidth}x${newHeight}")
        Log.d(TAG, "비율: ${String.format("%.3f", aspectRatio)}")
        
        // 고품질 스케일링 (2단계 리사이징으로 품질 향상)
        return createHighQualityScaledBitmap(bitmap, targetWidth, newHeight)
    }
    
    /**
     * 고품질 스케일링
     */
    private fun createHighQualityScaledBitmap(
        src: Bitmap, 
        dstWidth: Int, 
        dstHeight: Int
    ): Bitmap {
        // Both stages use filtered scaling; when either side shrinks by more than half, scaling
        // first to the midpoint keeps any single step from being so large.
        val srcWidth = src.width
        val srcHeight = src.height
        
        // 만약 차이가 크면 2단계로 스케일링
        if (srcWidth > dstWidth * 2 || srcHeight > dstHeight * 2) {
            Log.d(TAG, "2단계 스케일링 적용")
            
            // For example, 3000x2000 going to 832x554 passes through 1916x1277.
            val midWidth = (srcWidth + dstWidth) / 2
            val midHeight = (srcHeight + dstHeight) / 2
            
            val midBitmap = Bitmap.createScaledBitmap(src, midWidth, midHeight, true)
            val finalBitmap = Bitmap.createScaledBitmap(midBitmap, dstWidth, dstHeight, true)
            
            // The check keeps src from being recycled should the scaler hand back the same
            // instance.
            if (midBitmap != src) {
                midBitmap.recycle()
            }
            
            return finalBitmap
        } else {
            return Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true)
        }
    }
    
    /**
     * 2단계: 열전사 프린터에 최적화된 전처리
     */
    private fun applyThermalPreprocessing(
        bitmap: Bitmap, 
        settings: OptimizationSettings
    ): Bitmap {
        
        val width = bitmap.width
        val height = bitmap.height
        // Working on a mutable ARGB_8888 copy leaves the caller's bitmap untouched; the int array
        // holds rows of width pixels, with the stride equal to width.
        val processedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val pixels = IntArray(width * height)
        
        processedBitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        
        Log.d(TAG, "전처리 시작: ${width}x${height}")
        
        // 1. 명암 대비 향상
        if (settings.enableContrastEnhancement) {
            Log.d(TAG, "명암 대비 향상 적용")
            enhanceContrast(pixels, CONTRAST_ENHANCEMENT_FACTOR)
        }
        
        // 2. 감마 보정 (열전사용 최적화)
        if (settings.enableGammaCorrection) {
            Log.d(TAG, "감마 보정 적용 (γ=$GAMMA_CORRECTION)")
            applyGammaCorrection(pixels, GAMMA_CORRECTION)
        }
        
        // 3. 선명도 강화
        if (settings.enableSharpening) {
            Log.d(TAG, "선명도 강화 적용")
            applySharpeningFilter(pixels, width, height, SHARPENING_STRENGTH)
        }
        
        // 4. 텍스트 최적화 (경계선 강화)
        if (settings.enableTextOptimization) {
            Log.d(TAG, "텍스트 최적화 적용")
            optimizeForText(pixels, width, height)
        }
        
        // 5. 파인라인 보호 (얇은 선 보존)
        if (settings.preserveFineline) {
            Log.d(TAG, "파인 라인 보존 적용")
            preserveFineLines(pixels, width, height)
        }
        
        // None of the passes change the bitmap; only this write-back puts the edited array into
        // the copy.
        processedBitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return processedBitmap
    }
    
    /**
     * 명암 대비 향상
     */
    private fun enhanceContrast(pixels: IntArray, factor: Float) {
        for (i in pixels.indices) {
            val pixel = pixels[i]
            val a = Color.alpha(pixel)
            val r = Color.red(pixel)
            val g = Color.green(pixel)
            val b = Color.blue(pixel)
            
            // Stretches each channel around 128 and clamps; with factor 1.4, 200 becomes 228 and
            // 50 becomes 18, while alpha is kept.
            val newR = (factor * (r - 128) + 128).coerceIn(0f, 255f).toInt()
            val newG = (factor * (g - 128) + 128).coerceIn(0f, 255f).toInt()
            val newB = (factor * (b - 128) + 128).coerceIn(0f, 255f).toInt()
            
            pixels[i] = Color.argb(a, newR, newG, newB)
        }
    }
    
    /**
     * 감마 보정
     */
    private fun applyGammaCorrection(pixels: IntArray, gamma: Float) {
        val invGamma = 1.0f / gamma
        
        // 감마 테이블 미리 계산 (성능 최적화)
        val gammaTable = IntArray(256) { i ->
            val normalized = i / 255.0
            val corrected = normalized.pow(invGamma.toDouble())
            (255.0 * corrected).toInt().coerceIn(0, 255)
        }
        
        for (i in pixels.indices) {
            val pixel = pixels[i]
            val a = Color.alpha(pixel)
            val r = gammaTable[Color.red(pixel)]
            val g = gammaTable[Color.green(pixel)]
            val b = gammaTable[Color.blue(pixel)]
            
            pixels[i] = Color.argb(a, r, g, b)
        }
    }
    
    /**
     * 선명도 강화 (3x3 샤프닝 커널, 결과는 그레이스케일)
     */
    private fun applySharpeningFilter(
        pixels: IntArray, 
        width: Int, 
        height: Int, 
        strength: Float
    ) {
        // The kernel reads from this snapshot, so neighbours already replaced in this pass don't
        // feed into later pixels.
        val originalPixels = pixels.clone()
        
        // The outer one-pixel border is skipped, because the 3x3 kernel would read outside the
        // array there.
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val index = y * width + x
                
                // 현재 픽셀의 휘도 계산
                val currentPixel = originalPixels[index]
                val currentY = getGrayValue(currentPixel)
                
                // 3x3 커널 적용
                var sharpenedValue = 0f
                var kernelIndex = 0
                
                for (ky in -1..1) {
                    for (kx in -1..1) {
                        val nx = x + kx
                        val ny = y + ky
                        val neighborIndex = ny * width + nx
                        val neighborY = getGrayValue(originalPixels[neighborIndex])
                        
                        // kernelIndex follows the ky-outer, kx-inner order, so it matches the
                        // row-major layout of SHARPEN_KERNEL.
                        sharpenedValue += neighborY * SHARPEN_KERNEL[kernelIndex]
                        kernelIndex++
                    }
                }
                
                // 원본과 샤프닝된 값 블렌딩
                val finalValue = (currentY + strength * (sharpenedValue - currentY))
                    .coerceIn(0f, 255f).toInt()
                
                // 새로운 픽셀 생성
                val alpha = Color.alpha(currentPixel)
                pixels[index] = Color.argb(alpha, finalValue, finalValue, finalValue)
            }
        }
    }
    
    /**
     * 텍스트 최적화 - 문자 경계선 강화
     */
    private fun optimizeForText(pixels: IntArray, width: Int, height: Int) {
        // 엣지 검출을 위한 소벨 필터
        val edgeMap = detectTextEdges(pixels, width, height)
        
        // 엣지 영역 강화
        for (i in pixels.indices) {
            // The edge map is built before any pixel changes, so this loop's edits don't affect
            // which pixels count as edges.
            if (edgeMap[i]) {
                val pixel = pixels[i]
                val gray = getGrayValue(pixel)
                
                // S-커브 적용으로 엣지 대비 강화
                val enhanced = applySCurve(gray, 0.3f)
                
                val alpha = Color.alpha(pixel)
                pixels[i] = Color.argb(alpha, enhanced, enhanced, enhanced)
            }
        }
    }
    
    /**
     * 텍스트 엣지 검출
     */
    private fun detectTextEdges(pixels: IntArray, width: Int, height: Int): BooleanArray {
        // Border pixels are never evaluated and stay false.
        val edges = BooleanArray(pixels.size)
        val threshold = 30 // 엣지 검출 임계값
        
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val index = y * width + x
                
                // 소벨 필터 커널 적용
                val gx = (getGrayValue(pixels[(y-1) * width + (x+1)]) - getGrayValue(pixels[(y-1) * width + (x-1)])) +
                        2 * (getGrayValue(pixels[y * width + (x+1)]) - getGrayValue(pixels[y * width + (x-1)])) +
                        (getGrayValue(pixels[(y+1) * width + (x+1)]) - getGrayValue(pixels[(y+1) * width + (x-1)]))
                
                val gy = (getGrayValue(pixels[(y+1) * width + (x-1)]) - getGrayValue(pixels[(y-1) * width + (x-1)])) +
                        2 * (getGrayValue(pixels[(y+1) * width + x]) - getGrayValue(pixels[(y-1) * width + x])) +
                        (getGrayValue(pixels[(y+1) * width + (x+1)]) - getGrayValue(pixels[(y-1) * width + (x+1)]))
                
                // Sobel gradient magnitude; a vertical step from 0 to 255 gives gx = 255 + 510 +
                // 255 = 1020, far above 30.
                val magnitude = kotlin.math.sqrt((gx * gx + gy * gy).toFloat())
                edges[index] = magnitude > threshold
            }
        }
        
        return edges
    }
    
    /**
     * 파인 라인 보존 - 얇은 선이 사라지지 않도록
     */
    private fun preserveFineLines(pixels: IntArray, width: Int, height: Int) {
        // The two-pixel margin is needed because the line tests read up to two pixels away in each
        // direction.
        for (y in 2 until height - 2) {
            for (x in 2 until width - 2) {
                val index = y * width + x
                
                // 세로 선 또는 가로 선 검출
                if (isVerticalLine(pixels, x, y, width) || isHorizontalLine(pixels, x, y, width)) {
                    val pixel = pixels[index]
                    // Pixels are changed in place during the scan, so tests at later positions see
                    // neighbours that are already forced to 0 or 255.
                    val enhanced = if (getGrayValue(pixel) < 128) 0 else 255 // 이진화
                    val alpha = Color.alpha(pixel)
                    pixels[index] = Color.argb(alpha, enhanced, enhanced, enhanced)
                }
            }
        }
    }
    
    /**
     * 세로 선 검출
     */
    private fun isVerticalLine(pixels: IntArray, x: Int, y: Int, width: Int): Boolean {
        // A pixel counts as part of a vertical line when all five pixels in its column span, y-2
        // to y+2, are within 50 of it and at least one side neighbour differs by more than 50.
        val centerGray = getGrayValue(pixels[y * width + x])
        val threshold = 50
        
        // 위아래 5픽셀 확인
        for (dy in -2..2) {
            val checkY = y + dy
            val checkGray = getGrayValue(pixels[checkY * width + x])
            if (abs(centerGray - checkGray) > threshold) {
                return false
            }
        }
        
        // 좌우 대비 확인
        val leftGray = getGrayValue(pixels[y * width + (x - 1)])
        val rightGray = getGrayValue(pixels[y * width + (x + 1)])
        
        return abs(centerGray - leftGray) > threshold || abs(centerGray - rightGray) > threshold
    }
    
    /**
     * 가로 선 검출
     */
    private fun isHorizontalLine(pixels: IntArray, x: Int, y: Int, width: Int): Boolean {
        // The horizontal counterpart: the row span x-2 to x+2 must stay within 50, and the pixel
        // above or below must differ by more than 50.
        val centerGray = getGrayValue(pixels[y * width + x])
        val threshold = 50
        
        // 좌우 5픽셀 확인
        for (dx in -2..2) {
            val checkX = x + dx
            val checkGray = getGrayValue(pixels[y * width + checkX])
            if (abs(centerGray - checkGray) > threshold) {
                return false
            }
        }
        
        // 상하 대비 확인
        val topGray = getGrayValue(pixels[(y - 1) * width + x])
        val bottomGray = getGrayValue(pixels[(y + 1) * width + x])
        
        return abs(centerGray - topGray) > threshold || abs(centerGray - bottomGray) > threshold
    }
    
    /**
     * 3단계: 바이너리 변환 (디더링 포함)
     */
    private fun convertToBinary(
        bitmap: Bitmap, 
        settings: OptimizationSettings
    ): BooleanArray {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        // The pixels are read back from the bitmap, so this sees exactly what preprocessing wrote.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        
        val binaryData = BooleanArray(width * height)
        
        Log.d(TAG, "바이너리 변환 시작 (디더링: ${settings.enableDithering})")
        
        if (settings.enableDithering) {
            // Bayer 매트릭스 디더링 적용
            for (y in 0 until height) {
                for (x in 0 until width) {
                    // The cutoff is threshold + Bayer×16 − 128; with threshold 128 it cycles over
                    // 0..240 across each 4x4 tile. A gray of 100 is light at (0,0) with cutoff 0,
                    // but dark at x=1, y=0 with cutoff 128.
                    val index = y * width + x
                    val gray = getGrayValue(pixels[index])
                    
                    // Bayer 매트릭스에서 디더링 값 가져오기
                    val matrixValue = DITHER_MATRIX[y % 4][x % 4] * 16 // 0-240 범위
                    
                    // 디더링 임계값 계산
                    val dynamicThreshold = settings.threshold + matrixValue - 128
                    
                    binaryData[index] = gray < dynamicThreshold
                }
            }
        } else {
            // 단순 임계값 적용
            for (i in pixels.indices) {
                val gray = getGrayValue(pixels[i])
                // The comparison is strict, so a gray exactly equal to threshold stays light.
                binaryData[i] = gray < settings.threshold
            }
        }
        
        val blackPixels = binaryData.count { it }
        val whitePixels = binaryData.size - blackPixels
        // The percentages use integer division, so they round down and may not add up to 100.
        Log.d(TAG, "바이너리 통계: 검정 ${blackPixels}px (${blackPixels * 100 / binaryData.size}%), " +
                "흰색 ${whitePixels}px (${whitePixels * 100 / binaryData.size}%)")
        
        return binaryData
    }
    
    /**
     * 그레이스케일 값 추출
     */
    private fun getGrayValue(pixel: Int): Int {
        // Alpha is ignored, so a transparent pixel is judged by its stored RGB values alone.
        val r = Color.red(pixel)
        val g = Color.green(pixel)
        val b = Color.blue(pixel)
        
        // ITU-R BT.601 가중치 공식
        return (0.299 * r + 0.587 * g + 0.114 * b).toInt()
    }
    
    /**
     * S-커브 적용 (명암 대비 향상)
     */
    private fun applySCurve(value: Int, strength: Float): Int {
        // Values below and above mid-gray use mirrored power terms with exponent 1 + strength;
        // with strength 0.3, 64 maps to 84 and 191 maps to 170.
        val normalized = value / 255f
        
        val curved = if (normalized < 0.5f) {
            2f * normalized.pow(1f + strength)
        } else {
            1f - 2f * (1f - normalized).pow(1f + strength)
        }
        
        // Clamped before conversion so the result stays a valid channel value.
        return (curved * 255f).coerceIn(0f, 255f).toInt()
    }
    
    /**
     * 압축률 계산
     */
    private fun calculateCompressionRatio(original: Bitmap, optimized: Bitmap): Float {
        // Uses the original input's dimensions, not the resized ones, so resizing also affects the
        // ratio.
        val originalPixels = original.width * original.height * 4 // RGBA
        val optimizedPixels = optimized.width * optimized.height // 1 bit per pixel
        return originalPixels.toFloat() / optimizedPixels.toFloat()
    }
}
