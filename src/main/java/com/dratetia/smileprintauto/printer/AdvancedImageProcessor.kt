/*
 * Turns any bitmap into a width-fitted, high-contrast image for a thermal printer, and then into
 * black-and-white dot data. processImageForThermalPrinting runs up to four stages in a fixed
 * order, and each stage takes the previous stage's bitmap and returns a new ARGB_8888 one. The
 * stages are: resize to targetWidth keeping the aspect ratio, gamma and contrast lookup tables, a
 * grayscale unsharp mask, and binarization by either Atkinson error diffusion or a local-mean
 * threshold. Each pixel stage first copies a HARDWARE bitmap to software, because getPixels needs
 * readable memory, and recycles only copies it made itself. convertToMonochrome is called
 * separately on the result to get a row-major BooleanArray of dots.
 */
package com.dratetia.smileprintauto.printer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.util.Log
import kotlin.math.exp
import kotlin.math.pow

/**
 * 고급 이미지 처리 시스템
 * Supersampling + Lanczos Resampling + Adaptive Thresholding
 * 감열 프린터에 최적화된 이미지 처리 파이프라인
 */
class AdvancedImageProcessor {
    
    companion object {
        private const val TAG = "AdvancedImageProcessor"
    }
    
    /**
     * 이미지 처리 설정
     */
    data class ProcessingSettings(
        val enableSupersampling: Boolean = true,
        val supersamplingFactor: Float = 2.0f, // 2배 해상도로 먼저 처리
        val enableLanczosDownsampling: Boolean = true,
        val enableAdaptiveThreshold: Boolean = true,
        val enableAtkinsonDithering: Boolean = false, // 기본값 비활성화
        val enableEdgeEnhancement: Boolean = true,
        val enableThermalOptimization: Boolean = true,
        val gammaCorrection: Float = 0.7f, // 감열 프린터 감마 보정
        val contrastEnhancement: Float = 1.3f,
        val adaptiveThreshold: Int = 140,
        val edgeStrength: Float = 1.5f
    )
    
    /**
     * 메인 이미지 처리 파이프라인
     */
    fun processImageForThermalPrinting(
        originalBitmap: Bitmap,
        targetWidth: Int,
        settings: ProcessingSettings = ProcessingSettings()
    ): Bitmap {
        Log.d(TAG, "=== 고급 이미지 처리 시작 ===")
        Log.d(TAG, "원본 크기: ${originalBitmap.width}x${originalBitmap.height}")
        Log.d(TAG, "원본 Config: ${originalBitmap.config}")
        Log.d(TAG, "목표 폭: ${targetWidth}px")
        Log.d(TAG, "처리 설정: $settings")

        // HARDWARE bitmap을 소프트웨어 bitmap으로 변환 (처리를 위해 필요)
        val softwareBitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                 originalBitmap.config == Bitmap.Config.HARDWARE) {
            Log.d(TAG, "Converting HARDWARE bitmap to ARGB_8888 for processing")
            // A read-only copy is enough, because every stage only reads pixels and writes into
            // bitmaps it creates itself.
            originalBitmap.copy(Bitmap.Config.ARGB_8888, false)
        } else {
            originalBitmap
        }

        /**
         * processed always holds the latest stage output, and the catch block uses it to free a
         * partly built result before falling back to the untouched input.
         */
        var processed = softwareBitmap

        try {
            // 1. 슈퍼샘플링 + Lanczos 처리
            processed = when {
                // Supersampling runs only together with the Lanczos flag. If enableSupersampling
                // is true but enableLanczosDownsampling is false, this branch is skipped and the
                // plain bilinear resize is used.
                settings.enableSupersampling && settings.enableLanczosDownsampling -> {
                    Log.d(TAG, "1단계: 슈퍼샘플링 + Lanczos 다운샘플링")
                    // Example: a 1000x1500 input with targetWidth 384 and factor 2 is first scaled
                    // to 768x1152, then drawn down to 384x576.
                    applySupersampling(processed, targetWidth, settings.supersamplingFactor)
                }
                settings.enableLanczosDownsampling -> {
                    Log.d(TAG, "1단계: Lanczos 다운샘플링만 적용")
                    resizeWithLanczos(processed, targetWidth)
                }
                else -> {
                    Log.d(TAG, "1단계: 기본 리사이즈")
                    resizeWithBilinear(processed, targetWidth)
                }
            }

            // 2. 감열 프린터 최적화 (감마 조정 및 대비 향상)
            if (settings.enableThermalOptimization) {
                Log.d(TAG, "2단계: 감열 프린터 최적화")
                processed = applyThermalOptimization(processed, settings)
            }

            // 3. 엣지 강화 (언샤프 마스크)
            if (settings.enableEdgeEnhancement) {
                Log.d(TAG, "3단계: 엣지 강화 필터")
                processed = applyEdgeEnhancement(processed, settings.edgeStrength)
            }

            // 4. 고급 이진화
            processed = when {
                // Atkinson is checked first, so it wins when both binarization flags are set. With
                // neither flag set, the image leaves this stage still grayscale, or still in
                // colour if edge enhancement was off.
                settings.enableAtkinsonDithering -> {
                    Log.d(TAG, "4단계: Atkinson 디더링")
                    applyAtkinsonDithering(processed, settings.adaptiveThreshold)
                }
                settings.enableAdaptiveThreshold -> {
                    Log.d(TAG, "4단계: 적응형 임계값 이진화")
                    // The one adaptiveThreshold value serves both as the fixed cut for Atkinson
                    // and as the global floor for the adaptive method.
                    applyAdaptiveThreshold(processed, settings.adaptiveThreshold)
                }
                else -> processed
            }

            Log.d(TAG, "=== 고급 이미지 처리 완료 ===")
            Log.d(TAG, "최종 크기: ${processed.width}x${processed.height}")

            return processed

        } catch (e: Exception) {
            // On failure the caller gets originalBitmap back unprocessed, so it may still be in
            // colour and at its original width.
            Log.e(TAG, "이미지 처리 중 오류 발생", e)
            // 처리 중이던 비트맵 정리
            if (processed != originalBitmap && !processed.isRecycled) {
                processed.recycle()
            }
            return originalBitmap
        }
    }
    
    /**
     * 슈퍼샘플링 적용
     * 목표 크기보다 큰 해상도에서 처리 후 다운샘플링
     */
    private fun applySupersampling(
        bitmap: Bitmap,
        targetWidth: Int,
        factor: Float
    ): Bitmap {
        Log.d(TAG, "[SUPERSAMPLING] 슈퍼샘플링 적용: ${factor}배")
        
        val aspectRatio = bitmap.height.toFloat() / bitmap.width.toFloat()
        // Height comes from the source aspect ratio and is truncated: a 1000x1333 source at width
        // 384 gives 511.87, which becomes 511.
        val targetHeight = (targetWidth * aspectRatio).toInt()
        
        // 중간 고해상도로 먼저 스케일업
        val supersampledWidth = (targetWidth * factor).toInt()
        val supersampledHeight = (targetHeight * factor).toInt()
        
        Log.d(TAG, "[SUPERSAMPLING] 중간 해상도: ${supersampledWidth}x${supersampledHeight}")
        
        // createScaledBitmap with filter true does a bilinear upscale. When the source already has
        // the requested size it can return the source itself, which is why the recycle below
        // compares references.
        val supersampled = Bitmap.createScaledBitmap(
            bitmap, supersampledWidth, supersampledHeight, true
        )
        
        // Lanczos로 최종 다운샘플링
        val final = resizeWithLanczos(supersampled, targetWidth)
        
        // resizeWithLanczos has drawn the pixels into its own bitmap, so the upscaled intermediate
        // is no longer read. It is recycled only when it is not the input bitmap itself.
        if (supersampled !== bitmap) {
            supersampled.recycle()
        }
        
        Log.d(TAG, "[SUPERSAMPLING] 완료: ${final.width}x${final.height}")
        // resizeWithLanczos recomputes the height from the intermediate's own ratio, so after two
        // truncations the result can be one pixel shorter. For example, factor 1.5 and a 384x511
        // target give a 576x766 intermediate and a final height of 510.
        return final
    }
    
    /**
     * Lanczos 단계 리사이즈
     * Canvas API와 필터링 Paint를 사용한 다운샘플링
     */
    private fun resizeWithLanczos(bitmap: Bitmap, targetWidth: Int): Bitmap {
        // The whole source is drawn into a fresh ARGB_8888 bitmap of the target size through a
        // Canvas. The scaling quality comes entirely from the Paint's bitmap filtering during that
        // draw.
        val aspectRatio = bitmap.height.toFloat() / bitmap.width.toFloat()
        val targetHeight = (targetWidth * aspectRatio).toInt()
        
        Log.d(TAG, "[LANCZOS] ${bitmap.width}x${bitmap.height} → ${targetWidth}x${targetHeight}")
        
        val paint = Paint().apply {
            isAntiAlias = true
            // isFilterBitmap makes the scaled draw sample between source pixels. Without it the
            // draw picks the nearest pixels, and thin strokes can break up.
            isFilterBitmap = true
            isDither = true
        }
        
        val scaledBitmap = Bitmap.createBitmap(
            targetWidth, targetHeight, Bitmap.Config.ARGB_8888
        )
        
        val canvas = Canvas(scaledBitmap)
        // Mapping the full source rect onto the full destination rect is what does the resize. The
        // source is neither modified nor recycled here.
        val srcRect = Rect(0, 0, bitmap.width, bitmap.height)
        val dstRect = Rect(0, 0, targetWidth, targetHeight)
        
        // 필터링 Paint로 그리기
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint)
        
        return scaledBitmap
    }
    
    /**
     * 기본 이중선형 보간
     */
    private fun resizeWithBilinear(bitmap: Bitmap, targetWidth: Int): Bitmap {
        val aspectRatio = bitmap.height.toFloat() / bitmap.width.toFloat()
        val targetHeight = (targetWidth * aspectRatio).toInt()

        // The height follows the same truncating aspect-ratio rule as the other resizers. The
        // returned config is whatever createScaledBitmap produces, so later stages still call
        // ensureSoftwareBitmap.
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
    }

    /**
     * Ensure bitmap is software-based (not HARDWARE config)
     * Required for pixel manipulation operations
     */
    private fun ensureSoftwareBitmap(bitmap: Bitmap): Bitmap {
        // The version check guards the HARDWARE constant, which exists only from API 26. Callers
        // compare the result with their input to learn whether they own a copy that they must
        // recycle.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                   bitmap.config == Bitmap.Config.HARDWARE) {
            Log.d(TAG, "Converting HARDWARE bitmap to ARGB_8888")
            bitmap.copy(Bitmap.Config.ARGB_8888, false)
        } else {
            bitmap
        }
    }

    /**
     * 감열 프린터 최적화
     * 감마 보정 및 대비 향상
     */
    private fun applyThermalOptimization(bitmap: Bitmap, settings: ProcessingSettings): Bitmap {
        Log.d(TAG, "[THERMAL] 감열 프린터 최적화: 감마=${settings.gammaCorrection}, 콘트라스트=${settings.contrastEnhancement}")

        // HARDWARE bitmap을 SOFTWARE로 변환
        val softwareBitmap = ensureSoftwareBitmap(bitmap)

        val width = softwareBitmap.width
        val height = softwareBitmap.height
        val pixels = IntArray(width * height)
        softwareBitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        
        // 감마 보정 룩업 테이블
        val gammaTable = IntArray(256)
        // With gammaCorrection 0.7 the exponent is 1/0.7, about 1.43, so midtones darken while the
        // ends stay fixed. Input 128 maps to 95, 0 stays 0 and 255 stays 255.
        for (i in 0..255) {
            val normalized = i / 255.0f
            val corrected = normalized.pow(1.0f / settings.gammaCorrection)
            gammaTable[i] = (255 * corrected).toInt().coerceIn(0, 255)
        }
        
        // 콘트라스트 향상 룩업 테이블
        val contrastTable = IntArray(256)
        for (i in 0..255) {
            // Contrast stretches values around 128. With a factor of 1.3, 95 becomes 85 and 200
            // becomes 221, and values pushed past the ends, such as 0 becoming -38, are clamped to
            // the range 0 to 255.
            val normalized = (i - 128) / 128.0f // -1 to 1
            val enhanced = normalized * settings.contrastEnhancement
            contrastTable[i] = (enhanced * 128 + 128).toInt().coerceIn(0, 255)
        }
        
        // 픽셀 처리
        for (i in pixels.indices) {
            val pixel = pixels[i]
            val alpha = Color.alpha(pixel)
            val red = Color.red(pixel)
            val green = Color.green(pixel)
            val blue = Color.blue(pixel)
            
            // 감마 보정 적용
            val gammaRed = gammaTable[red]
            val gammaGreen = gammaTable[green]
            val gammaBlue = gammaTable[blue]
            
            // 콘트라스트 향상 적용
            val finalRed = contrastTable[gammaRed]
            // The contrast table is indexed by the gamma output, so gamma always comes first.
            // Applying the tables in the other order would give different tones.
            val finalGreen = contrastTable[gammaGreen]
            val finalBlue = contrastTable[gammaBlue]
            
            // Alpha passes through unchanged, so transparent areas stay transparent for the alpha
            // test in convertToMonochrome.
            pixels[i] = Color.argb(alpha, finalRed, finalGreen, finalBlue)
        }
        
        // Results go into a new bitmap, and the input is neither modified nor recycled, so its
        // ownership stays with the caller.
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        result.setPixels(pixels, 0, width, 0, 0, width, height)

        // Clean up temporary bitmap if we created one
        if (softwareBitmap != bitmap && !softwareBitmap.isRecycled) {
            softwareBitmap.recycle()
        }

        Log.d(TAG, "[THERMAL] 감열 최적화 완료")
        return result
    }
    
    /**
     * 엣지 강화 (언샤프 마스크)
     */
    private fun applyEdgeEnhancement(bitmap: Bitmap, strength: Float): Bitmap {
        Log.d(TAG, "[EDGE] 엣지 강화 적용: 강도=$strength")

        // HARDWARE bitmap을 SOFTWARE로 변환
        val softwareBitmap = ensureSoftwareBitmap(bitmap)

        val width = softwareBitmap.width
        val height = softwareBitmap.height
        val pixels = IntArray(width * height)
        softwareBitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        
        // 그레이스케일 변환
        val grayscale = FloatArray(width * height)
        for (i in pixels.indices) {
            val red = Color.red(pixels[i])
            val green = Color.green(pixels[i])
            val blue = Color.blue(pixels[i])
            // Colour is dropped from here on: the output carries this luminance in all three
            // channels, so every later stage sees a gray image.
            grayscale[i] = 0.299f * red + 0.587f * green + 0.114f * blue
        }
        
        // 가우시안 블러 (언샤프 마스크용)
        val blurred = applyGaussianBlur(grayscale, width, height, 1.5f)
        
        // 언샤프 마스크 계산
        val enhanced = IntArray(width * height)
        for (i in pixels.indices) {
            val original = grayscale[i]
            val blur = blurred[i]
            
            // 언샤프 마스크 = 원본 + 강도 * (원본 - 블러)
            val mask = original - blur
            // Example with strength 1.5: a pixel at 100 whose blur is 120 becomes 100 + 1.5 ×
            // (−20) = 70. A flat area, where the blur equals the pixel, is unchanged. Values are
            // clamped before truncation.
            val sharpened = (original + strength * mask).coerceIn(0f, 255f).toInt()
            
            val alpha = Color.alpha(pixels[i])
            enhanced[i] = Color.argb(alpha, sharpened, sharpened, sharpened)
        }
        
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        result.setPixels(enhanced, 0, width, 0, 0, width, height)

        // Clean up temporary bitmap if we created one
        if (softwareBitmap != bitmap && !softwareBitmap.isRecycled) {
            softwareBitmap.recycle()
        }

        Log.d(TAG, "[EDGE] 엣지 강화 완료")
        return result
    }
    
    /**
     * 가우시안 블러 (간단한 구현)
     */
    private fun applyGaussianBlur(
        pixels: FloatArray, 
        width: Int, 
        height: Int, 
        sigma: Float
    ): FloatArray {
        // With sigma 1.5 the radius is 4.5 truncated to 4, which gives a 9-tap kernel centred at
        // index 4. The weights are normalized to sum to 1 so that flat areas keep their
        // brightness.
        val kernelSize = (3 * sigma).toInt() * 2 + 1
        val kernel = FloatArray(kernelSize)
        val center = kernelSize / 2
        
        // 가우시안 커널 생성
        var sum = 0f
        for (i in kernel.indices) {
            val x = i - center
            kernel[i] = exp(-(x * x) / (2 * sigma * sigma)).toFloat()
            sum += kernel[i]
        }
        // 정규화
        for (i in kernel.indices) {
            kernel[i] /= sum
        }
        
        val temp = FloatArray(width * height)
        val result = FloatArray(width * height)
        
        // 수평 블러
        for (y in 0 until height) {
            // The 2-D blur is done as two 1-D passes, rows into temp and then columns into result.
            // This gives the separable Gaussian with far fewer multiplications per pixel.
            for (x in 0 until width) {
                var avg = 0f
                for (k in kernel.indices) {
                    // Indices outside the image are clamped to the nearest edge pixel, so borders
                    // are blurred with repeated edge values rather than fading toward zero.
                    val px = (x + k - center).coerceIn(0, width - 1)
                    avg += pixels[y * width + px] * kernel[k]
                }
                temp[y * width + x] = avg
            }
        }
        
        // 수직 블러
        for (y in 0 until height) {
            for (x in 0 until width) {
                var avg = 0f
                for (k in kernel.indices) {
                    val py = (y + k - center).coerceIn(0, height - 1)
                    avg += temp[py * width + x] * kernel[k]
                }
                result[y * width + x] = avg
            }
        }
        
        return result
    }
    
    /**
     * 적응형 임계값 이진화
     * 각 픽셀의 주변 영역을 고려하여 국부적 임계값 결정
     */
    private fun applyAdaptiveThreshold(bitmap: Bitmap, globalThreshold: Int): Bitmap {
        Log.d(TAG, "[ADAPTIVE] 적응형 임계값 이진화: 기본임계값=$globalThreshold")

        // HARDWARE bitmap을 SOFTWARE로 변환
        val softwareBitmap = ensureSoftwareBitmap(bitmap)

        val width = softwareBitmap.width
        val height = softwareBitmap.height
        val pixels = IntArray(width * height)
        softwareBitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        
        // 그레이스케일 변환
        val grayscale = IntArray(width * height)
        for (i in pixels.indices) {
            val red = Color.red(pixels[i])
            val green = Color.green(pixels[i])
            val blue = Color.blue(pixels[i])
            grayscale[i] = (0.299 * red + 0.587 * green + 0.114 * blue).toInt()
        }
        
        // 적응형 임계값 파라미터
        val blockSize = minOf(width, height) / 8 // 동적 블록 크기
        
        // blockSize is one eighth of the shorter side. For 384x576 it is 48, so each window
        // reaches 24 pixels each way and is up to 49x49. If the shorter side is under 8 pixels,
        // blockSize is 0, the window is the pixel alone, and only the global threshold can make it
        // black.
        val binary = IntArray(width * height)
        
        // The window sum is recomputed from scratch for every pixel, so the work grows with width
        // times height times window area.
        for (y in 0 until height) {
            for (x in 0 until width) {
                // 로컬 윈도우의 평균 밝기 계산
                var sum = 0
                var count = 0
                
                // Clamping to the image bounds makes edge windows smaller, but each window still
                // holds the pixel itself, so count is at least 1.
                val startY = maxOf(0, y - blockSize / 2)
                val endY = minOf(height - 1, y + blockSize / 2)
                val startX = maxOf(0, x - blockSize / 2)
                val endX = minOf(width - 1, x + blockSize / 2)
                
                for (py in startY..endY) {
                    for (px in startX..endX) {
                        sum += grayscale[py * width + px]
                        count++
                    }
                }
                
                // 로컬 임계값 = 로컬 평균의 90%
                val localMean = if (count > 0) sum / count else globalThreshold
                // A pixel turns black when it is more than 10% darker than its window mean (with
                // mean 200 the cut is 180), or darker than the global threshold, so that a uniform
                // dark area, whose pixels equal their mean, still prints black.
                val localThreshold = (localMean * 0.9).toInt()
                
                // 이진화
                val currentPixel = grayscale[y * width + x]
                val binaryValue = if (currentPixel < localThreshold || currentPixel < globalThreshold) 0 else 255
                
                val alpha = Color.alpha(pixels[y * width + x])
                // The output stores gray 0 or 255 with the source alpha, and convertToMonochrome
                // later reads it back with its own threshold.
                binary[y * width + x] = Color.argb(alpha, binaryValue, binaryValue, binaryValue)
            }
        }
        
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        result.setPixels(binary, 0, width, 0, 0, width, height)

        // Clean up temporary bitmap if we created one
        if (softwareBitmap != bitmap && !softwareBitmap.isRecycled) {
            softwareBitmap.recycle()
        }

        Log.d(TAG, "[ADAPTIVE] 적응형 임계값 완료")
        return result
    }
    
    /**
     * Atkinson 디더링 알고리즘
     */
    private fun applyAtkinsonDithering(bitmap: Bitmap, threshold: Int): Bitmap {
        Log.d(TAG, "[ATKINSON] Atkinson 디더링 적용: 임계값=$threshold")

        // HARDWARE bitmap을 SOFTWARE로 변환
        val softwareBitmap = ensureSoftwareBitmap(bitmap)

        val width = softwareBitmap.width
        val height = softwareBitmap.height
        val pixels = IntArray(width * height)
        softwareBitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        
        // 그레이스케일 변환
        val grayscale = IntArray(width * height)
        for (i in pixels.indices) {
            val red = Color.red(pixels[i])
            val green = Color.green(pixels[i])
            val blue = Color.blue(pixels[i])
            grayscale[i] = (0.299 * red + 0.587 * green + 0.114 * blue).toInt()
        }
        
        // Atkinson 디더링 오차 확산 패턴
        // Floyd-Steinberg보다 오차를 적게 확산
        for (y in 0 until height) {
            for (x in 0 until width) {
                val oldPixel = grayscale[y * width + x]
                // Each pixel is overwritten with 0 or 255 when it is visited, and errors flow only
                // to pixels not yet visited. Values pushed outside 0 to 255 before their visit are
                // still cut correctly, and the final array holds only 0 and 255.
                val newPixel = if (oldPixel < threshold) 0 else 255
                grayscale[y * width + x] = newPixel
                
                // Example: with threshold 140, a pixel of 100 becomes 0 with an error of 100, and
                // each neighbour gains 100/8 = 12 by integer division. Only six eighths of the
                // error is passed on, and the rest is dropped.
                val error = oldPixel - newPixel
                
                // Atkinson 패턴: 1/8씩 6개 픽셀에 분산
                if (x + 1 < width) {
                    // The six neighbours are two pixels to the right, three in the next row (left,
                    // below and right) and one two rows down. Each write is bounds-checked, so a
                    // target outside the image simply loses its share.
                    grayscale[y * width + (x + 1)] += error / 8
                }
                if (x + 2 < width) {
                    grayscale[y * width + (x + 2)] += error / 8
                }
                if (y + 1 < height) {
                    if (x - 1 >= 0) {
                        grayscale[(y + 1) * width + (x - 1)] += error / 8
                    }
                    grayscale[(y + 1) * width + x] += error / 8
                    if (x + 1 < width) {
                        grayscale[(y + 1) * width + (x + 1)] += error / 8
                    }
                }
                if (y + 2 < height) {
                    grayscale[(y + 2) * width + x] += error / 8
                }
            }
        }
        
        // 최종 픽셀 생성
        val result = IntArray(width * height)
        for (i in grayscale.indices) {
            val gray = grayscale[i].coerceIn(0, 255)
            val alpha = Color.alpha(pixels[i])
            result[i] = Color.argb(alpha, gray, gray, gray)
        }
        
        val resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        resultBitmap.setPixels(result, 0, width, 0, 0, width, height)

        // Clean up temporary bitmap if we created one
        if (softwareBitmap != bitmap && !softwareBitmap.isRecycled) {
            softwareBitmap.recycle()
        }

        Log.d(TAG, "[ATKINSON] Atkinson 디더링 완료")
        return resultBitmap
    }
    
    /**
     * 최종 단색 변환
     * 고급 처리를 거친 이미지를 단색 데이터로 변환
     */
    fun convertToMonochrome(bitmap: Bitmap, threshold: Int): BooleanArray {
        // Returns one Boolean per pixel in row-major order, at index y*width+x, where true means a
        // black dot. It does not read ProcessingSettings, so the caller passes the threshold
        // again.
        val width = bitmap.width
        val height = bitmap.height

        // HARDWARE bitmap 처리 (API 26 이상)
        val processBitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                bitmap.config == Bitmap.Config.HARDWARE) {
            Log.d(TAG, "[MONOCHROME] Converting HARDWARE bitmap to ARGB_8888")
            bitmap.copy(Bitmap.Config.ARGB_8888, false)
        } else {
            Log.d(TAG, "[MONOCHROME] Using bitmap as-is (config: ${bitmap.config})")
            bitmap
        }

        val pixels = IntArray(width * height)
        processBitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        val monochromeData = BooleanArray(width * height)

        try {
            for (i in pixels.indices) {
                val pixel = pixels[i]
                val alpha = Color.alpha(pixel)
                val red = Color.red(pixel)
                val green = Color.green(pixel)
                val blue = Color.blue(pixel)
                // A pixel is black only if it is at least half opaque (alpha 128 or more) and its
                // luminance is below threshold, so transparent areas print white whatever their
                // colour. On the pipeline's 0/255 output, any threshold from 1 to 254 gives the
                // same result.
                val gray = (0.299 * red + 0.587 * green + 0.114 * blue).toInt()

                // 불투명하고 임계값보다 어두운 픽셀만 검정
                monochromeData[i] = alpha >= 128 && gray < threshold
            }

            return monochromeData
        } finally {
            // Clean up temporary bitmap if we created one
            if (processBitmap != bitmap && !processBitmap.isRecycled) {
                Log.d(TAG, "[MONOCHROME] Recycling temporary bitmap")
                // The finally block frees the HARDWARE copy even if the loop throws, and the
                // caller's own bitmap is never recycled here.
                processBitmap.recycle()
            }
        }
    }
}
