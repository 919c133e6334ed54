package com.dratetia.smileprintauto.printer

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import kotlin.coroutines.cancellation.CancellationException

/**
 * 프린트 이미지 최적화 관련 확장 함수
 *
 * 사용법:
 * val optimizedResult = bitmap.optimizeForWSPi450()
 * printer.printImageWithSettings(optimizedResult.optimizedBitmap, settings)
 */

/**
 * Bitmap을 WS-Pi450에 최적화하는 확장 함수
 * @param targetWidth 최대 폭 (기본: 832px)
 * @param enableAllOptimizations 모든 최적화 기능 활성화
 * @return OptimizationResult
 */
fun Bitmap.optimizeForWSPi450(
    targetWidth: Int = 832,
    enableAllOptimizations: Boolean = true
): ThermalImageOptimizer.OptimizationResult {
    // With enableAllOptimizations false, every optimization step is off and only maxWidth and the
    // default threshold are passed on.
    val optimizer = ThermalImageOptimizer()

    // threshold는 기본값 사용
    val settings = ThermalImageOptimizer.OptimizationSettings(
        targetWidth = targetWidth,
        enableDithering = enableAllOptimizations,
        enableSharpening = enableAllOptimizations,
        enableContrastEnhancement = enableAllOptimizations,
        enableTextOptimization = enableAllOptimizations
    )

    return optimizer.optimizeForThermalPrinter(this, settings)
}

/**
 * 간단하고 빠른 최적화 (성능 중심)
 */
fun Bitmap.quickOptimizeForThermalPrinter(): ThermalImageOptimizer.OptimizationResult {
    val optimizer = ThermalImageOptimizer()

    // maxWidth and threshold stay at their defaults; only grayscale and edge enhancement run.
    val settings = ThermalImageOptimizer.OptimizationSettings(
        enableDithering = false,
        enableSharpening = true,
        enableContrastEnhancement = false,
        enableTextOptimization = false
    )

    return optimizer.optimizeForThermalPrinter(this, settings)
}

/**
 * 텍스트 중심 최적화 (문서, 라벨 등)
 */
fun Bitmap.optimizeForTextPrinting(): ThermalImageOptimizer.OptimizationResult {
    val optimizer = ThermalImageOptimizer()

    val settings = ThermalImageOptimizer.OptimizationSettings(
        enableDithering = true,
        enableSharpening = true,
        enableContrastEnhancement = true,
        threshold = 140,
        enableTextOptimization = true
    )

    return optimizer.optimizeForThermalPrinter(this, settings)
}

/**
 * 바코드/QR코드 최적 인쇄 (고정 threshold)
 */
fun Bitmap.optimizeForBarcode(): ThermalImageOptimizer.OptimizationResult {
    val optimizer = ThermalImageOptimizer()

    // Dithering, edge enhancement, noise reduction and contrast are off, so only grayscale,
    // padding and the fixed threshold 128 are set.
    val settings = ThermalImageOptimizer.OptimizationSettings(
        enableDithering = false,
        enableSharpening = false,
        enableContrastEnhancement = false,
        threshold = 128, // 고정 threshold
        enableTextOptimization = true
    )

    return optimizer.optimizeForThermalPrinter(this, settings)
}

/**
 * WoosimLibPrinter와 통합된 스마트 인쇄 함수
 */
suspend fun WoosimLibPrinter.printOptimizedImage(
    bitmap: Bitmap,
    optimizationType: ImageOptimizationType = ImageOptimizationType.BALANCED
): Boolean {
    Log.d("ThermalImageExtensions", "최적화된 이미지 인쇄 시작")

    // CancellationException is rethrown so that cancellation reaches the caller; other exceptions
    // return false.
    try {
        // 최적화 실행
        val result = when (optimizationType) {
            ImageOptimizationType.FAST -> bitmap.quickOptimizeForThermalPrinter()
            ImageOptimizationType.BALANCED -> bitmap.optimizeForWSPi450()
            ImageOptimizationType.TEXT -> bitmap.optimizeForTextPrinting()
            ImageOptimizationType.BARCODE -> bitmap.optimizeForBarcode()
            // Same steps as TEXT plus noise reduction, with a lower threshold of 120 instead of
            // 140.
            ImageOptimizationType.MAXIMUM_QUALITY -> {
                // 최대 품질 (모든 기능 활성화)
                val settings = ThermalImageOptimizer.OptimizationSettings(
                    enableDithering = true,
                    enableSharpening = true,
                    enableContrastEnhancement = true,
                    threshold = 120,
                    enableTextOptimization = true
                )
                val optimizer = ThermalImageOptimizer()
                optimizer.optimizeForThermalPrinter(bitmap, settings)
            }
        }

        Log.d("ThermalImageExtensions", "최적화 완료: ${result.finalWidth}x${result.finalHeight}")
        // String.format uses the default locale, so the decimal separator may be a comma.
        Log.d("ThermalImageExtensions", "압축비: ${String.format("%.2f", result.compressionRatio)}")

        // 프린트 실행
        val printSettings = WoosimLibPrinter.ImagePrintSettings(
            widthScale = 1.0f,
            threshold = 128, // 최적화된 이미지는 고정값 사용
            density = WoosimLibPrinter.ImageDensity.NORMAL,
            useAdvancedProcessing = false
        )

        // The result is recycled once this call returns, so optimizedBitmap must not be used after
        // that.
        val success = try {
            printImageWithSettings(result.optimizedBitmap, printSettings)
        } finally {
            // 리소스 정리
            result.recycle()
        }

        Log.d("ThermalImageExtensions", "최적화된 이미지 인쇄 ${if (success) "성공" else "실패"}")
        return success

    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("ThermalImageExtensions", "최적화된 이미지 인쇄 실패", e)
        return false
    }
}

/**
 * 이미지 분석 기반 최적 타입 자동 선택
 */
fun Bitmap.detectOptimalProcessingType(): ImageOptimizationType {
    val width = width
    val height = height

    // 전체 픽셀로 이미지 분석
    val pixels = IntArray(width * height)
    // Reads every pixel, one Int each: an 832x1200 bitmap needs about 4 MB here.
    getPixels(pixels, 0, width, 0, 0, width, height)

    var darkPixels = 0
    var lightPixels = 0
    var edgePixels = 0

    for (pixel in pixels) {
        // The weights sum to 1.0, so gray stays within 0–255 and alpha is ignored. Pure red
        // (255,0,0) gives 76 and counts as dark.
        val gray = (0.299 * Color.red(pixel) +
                0.587 * Color.green(pixel) +
                0.114 * Color.blue(pixel)).toInt()

        // 중간 밝기 픽셀을 엣지로 간주
        when {
            // The cutoffs 85 and 170 split 0–255 into three bands. Each pixel falls in exactly one
            // band, so the three ratios sum to 1.
            gray < 85 -> darkPixels++
            gray > 170 -> lightPixels++
            else -> edgePixels++
        }
    }

    val totalPixels = pixels.size
    val darkRatio = darkPixels.toFloat() / totalPixels
    val lightRatio = lightPixels.toFloat() / totalPixels
    // Since the ratios sum to 1, TEXT needs edgeRatio between 0.4 and 0.5, and BARCODE needs dark
    // plus light above 0.8. For example, dark 0.2, light 0.65 and edge 0.15 match neither and fall
    // to BALANCED.
    val edgeRatio = edgePixels.toFloat() / totalPixels

    // 분석 결과 기반 최적 타입 선택
    return when {
        // 바코드/QR코드: 이진 이미지, 명확한 명암 구분
        (darkRatio > 0.3 || lightRatio > 0.7) && edgeRatio < 0.2 -> {
            Log.d("ImageAnalysis", "바코드/QR코드로 판단")
            ImageOptimizationType.BARCODE
        }

        // 텍스트 이미지: 많은 중간톤, 충분한 명암 픽셀
        edgeRatio > 0.4 && (darkRatio + lightRatio) > 0.5 -> {
            Log.d("ImageAnalysis", "텍스트 이미지로 판단")
            ImageOptimizationType.TEXT
        }

        // 기본값: 일반 이미지
        else -> {
            Log.d("ImageAnalysis", "일반 이미지로 판단")
            ImageOptimizationType.BALANCED
        }
    }
}

/**
 * 자동 최적화 인쇄 (이미지 분석 기반)
 */
suspend fun WoosimLibPrinter.printWithAutoOptimization(bitmap: Bitmap): Boolean {
    // The analysis makes a full pass over the pixels before the optimizer runs.
    val optimalType = bitmap.detectOptimalProcessingType()
    Log.d("ThermalImageExtensions", "자동 선택된 최적화 타입: $optimalType")
    return printOptimizedImage(bitmap, optimalType)
}
