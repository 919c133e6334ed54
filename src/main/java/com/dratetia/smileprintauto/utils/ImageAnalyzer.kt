package com.dratetia.smileprintauto.utils

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import kotlin.math.pow
import kotlin.math.sqrt

object ImageAnalyzer {
    private const val TAG = "ImageAnalyzer"
    
    data class ImageCharacteristics(
        val averageBrightness: Float,      // 평균 밝기 (0.0~1.0)
        val contrast: Float,                // 대비 (0.0~1.0)
        val darkness: Float,                // 어두운 영역 비율 (0.0~1.0)
        val saturation: Float,              // 채도 (0.0~1.0)
        val isHighContrast: Boolean,        // AI 생성 이미지 특징 (고대비)
        val recommendedDensity: Int         // 추천 리본 농도 (0~20)
    )
    
    /**
     * 이미지 특성 분석
     */
    fun analyzeImage(bitmap: Bitmap): ImageCharacteristics {
        val startTime = System.currentTimeMillis()
        
        // 성능을 위해 이미지 크기 줄이기
        val scaledBitmap = if (bitmap.width > 200 || bitmap.height > 200) {
            // Fit the longer side to 200 px and keep the aspect ratio, e.g. 4000x3000 gives scale
            // 0.05 and 200x150. Images already within 200x200 are used as they are.
            val scale = minOf(200f / bitmap.width, 200f / bitmap.height)
            val newWidth = (bitmap.width * scale).toInt()
            val newHeight = (bitmap.height * scale).toInt()
            Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
        } else {
            bitmap
        }
        
        /**
         * getPixels fills packed ARGB ints row by row, with stride equal to the width. Alpha is
         * never read, so transparent pixels count by their colour channels alone.
         */
        val pixels = IntArray(scaledBitmap.width * scaledBitmap.height)
        scaledBitmap.getPixels(pixels, 0, scaledBitmap.width, 0, 0, 
            scaledBitmap.width, scaledBitmap.height)
        
        var totalBrightness = 0.0
        var totalSaturation = 0.0
        val brightnessValues = mutableListOf<Float>()
        
        // 픽셀 분석
        for (pixel in pixels) {
            val r = Color.red(pixel) / 255f
            val g = Color.green(pixel) / 255f
            val b = Color.blue(pixel) / 255f
            
            // 밝기 계산 (인지된 밝기 공식)
            val brightness = 0.299f * r + 0.587f * g + 0.114f * b
            totalBrightness += brightness
            brightnessValues.add(brightness)
            
            // 채도 계산
            val max = maxOf(r, maxOf(g, b))
            val min = minOf(r, minOf(g, b))
            // This is HSV saturation, (max - min) / max. A pure black pixel has max 0 and counts
            // as 0 saturation so it does not divide by zero.
            val saturation = if (max > 0) (max - min) / max else 0f
            totalSaturation += saturation
        }
        
        val avgBrightness = (totalBrightness / pixels.size).toFloat()
        val avgSaturation = (totalSaturation / pixels.size).toFloat()
        
        // 대비 계산 (표준편차 사용)
        val mean = avgBrightness
        /**
         * Population variance of luma, dividing by n. Contrast is its square root, so an image
         * that is half black and half white reaches 0.5.
         */
        val variance = brightnessValues.map { (it - mean).pow(2) }.average()
        val contrast = sqrt(variance).toFloat()
        
        // 어두운 영역 비율 계산 (밝기 < 0.3)
        val darkThreshold = 0.3f
        val darkPixelCount = brightnessValues.count { it < darkThreshold }
        /**
         * This is the share of pixels with luma below 0.3, e.g. 12 000 of 30 000 pixels gives 0.4.
         */
        val darkness = darkPixelCount.toFloat() / brightnessValues.size
        
        // AI 생성 이미지 특징 판단
        // - 높은 대비 (> 0.25)
        // - 낮거나 높은 채도 
        val isHighContrast = contrast > 0.25f || (avgSaturation < 0.3f && contrast > 0.2f) || avgSaturation > 0.6f
        
        // 추천 리본 농도 계산
        val recommendedDensity = calculateRecommendedDensity(
            avgBrightness, contrast, darkness, avgSaturation, isHighContrast
        )
        
        // 메모리 정리
        if (scaledBitmap != bitmap) {
            // Only the scaled copy is recycled, after its pixels were copied into the array. The
            // caller's bitmap is never recycled here.
            scaledBitmap.recycle()
        }
        
        val analysisTime = System.currentTimeMillis() - startTime
        Log.d(TAG, "이미지 분석 완료 (${analysisTime}ms)")
        Log.d(TAG, "- 평균 밝기: %.2f".format(avgBrightness))
        Log.d(TAG, "- 대비: %.2f".format(contrast))
        Log.d(TAG, "- 어두운 영역: %.2f%%".format(darkness * 100))
        Log.d(TAG, "- 채도: %.2f".format(avgSaturation))
        Log.d(TAG, "- AI 스타일: $isHighContrast")
        Log.d(TAG, "- 추천 농도: $recommendedDensity")
        
        return ImageCharacteristics(
            averageBrightness = avgBrightness,
            contrast = contrast,
            darkness = darkness,
            saturation = avgSaturation,
            isHighContrast = isHighContrast,
            recommendedDensity = recommendedDensity
        )
    }
    
    /**
     * 이미지 특성에 따른 추천 농도 계산
     */
    private fun calculateRecommendedDensity(
        brightness: Float,
        contrast: Float,
        darkness: Float,
        saturation: Float,
        isAIStyle: Boolean
    ): Int {
        var density: Float
        
        // The AI-style path ranges from 4 (8 - 2 - 2) to 9 (8 + 1). The other path ranges from 3
        // to 21 before clamping.
        if (isAIStyle) {
            // AI 스타일 이미지: 전반적으로 낮은 농도 사용
            density = 8f
            // 고대비일수록 더 낮은 농도
            if (contrast > 0.3f) {
                density -= 2f  // 매우 높은 대비
            } else if (contrast > 0.25f) {
                density -= 1f  // 높은 대비
            }
            
            // 채도가 낮으면 농도 증가
            if (saturation < 0.2f) {
                density += 1f
            }
            
            // 어두운 영역이 많으면 더 낮은 농도
            if (darkness > 0.5f) {
                density -= 2f
            } else if (darkness > 0.3f) {
                density -= 1f
            }
        } else {
            // 일반 이미지 처리
            density = 12f
            // 밝기 기반 조정
            if (brightness > 0.7f) {
                density += 4f  // 매우 밝은 이미지 - 농도 크게 증가
            } else if (brightness > 0.6f) {
                density += 2f  // 밝은 이미지 - 농도 증가
            } else if (brightness < 0.3f) {
                density -= 3f  // 매우 어두운 이미지 - 농도 감소
            } else if (brightness < 0.4f) {
                density -= 1f  // 어두운 이미지 - 약간 감소
            }
            
            // 대비 기반 조정
            if (contrast > 0.3f) {
                density -= 2f  // 매우 높은 대비 - 농도 감소
            } else if (contrast < 0.15f) {
                density += 2f  // 낮은 대비 - 농도 증가
            }
            
            // 어두운 영역 기반 조정
            if (darkness > 0.6f) {
                density -= 3f  // 어두운 영역이 많음 - 농도 대폭 감소
            } else if (darkness > 0.4f) {
                density -= 1f  // 약간의 어두운 영역 - 농도 감소
            } else if (darkness < 0.1f) {
                density += 2f  // 밝은 이미지 - 밝게
            }
            
            // 채도 기반 조정
            if (saturation > 0.7f) {
                density -= 1f  // 매우 높은 채도 - 농도 미세 조정
            } else if (saturation < 0.2f) {
                density += 1f  // 낮은 채도 - 밝게
            }
        }
        
        // The clamp only trims the 21 case. toInt truncates, but every step is a whole number, so
        // nothing is lost.
        return density.coerceIn(0f, 20f).toInt()
    }
    
    /**
     * 이미지가 AI 생성인지 판단
     */
    fun isAIGeneratedImage(bitmap: Bitmap): Boolean {
        // Runs the full analysis again. Callers that already hold the ImageCharacteristics can
        // apply these rules themselves.
        val characteristics = analyzeImage(bitmap)
        
        // AI 생성 이미지 특징:
        // 1. 고대비 판정
        // 2. 매우 낮거나 높은 채도 (< 0.25 또는 > 0.65)
        // 3. 대비가 높고 (> 0.22) 어두운 영역이 적은 경우 (< 0.3)
        
        return characteristics.isHighContrast || 
               characteristics.saturation < 0.25f ||
               characteristics.saturation > 0.65f ||
               (characteristics.contrast > 0.22f && characteristics.darkness < 0.3f)
    }
    
    /**
     * 이미지 밝기에 따른 자동 농도 조정 값 반환
     */
    fun getAdjustedDensity(baseDensity: Int, bitmap: Bitmap): Int {
        val characteristics = analyzeImage(bitmap)
        
        // 기본 농도를 기준으로 추천 농도와의 차이를 계산
        val densityAdjustment = characteristics.recommendedDensity - 10  // 10을 기준값으로
        
        // 차이의 절반만큼 조정
        val adjustedDensity = baseDensity + (densityAdjustment * 0.5f).toInt()
        
        // 0~20 범위로 제한
        return adjustedDensity.coerceIn(0, 20)
    }
}
