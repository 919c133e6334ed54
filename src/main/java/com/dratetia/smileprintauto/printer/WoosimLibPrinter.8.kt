package com.dratetia.smileprintauto.printer

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows part 8 of 9 of the WoosimLibPrinter class. This part holds the
// sample-image print test that prints the applied settings and the result.
// Members used here that are declared in other parts:
//   suspend fun printText(text: String, alignment: Int, textSize: Int, bold: Boolean): Boolean  (with default arguments)
//   suspend fun printImageWithAdvancedProcessing(bitmap: Bitmap, settings: ImagePrintSettings): Boolean
//   suspend fun printImageWithSettings(bitmap: Bitmap, settings: ImagePrintSettings): Boolean
//   private suspend fun ensureInitialized(): Boolean
//   fun createSampleImage(width: Int, height: Int): Bitmap
//   class ImagePrintSettings
class WoosimLibPrinter(private val context: Context) {

    companion object {
        private const val TAG = "WoosimLibPrinter"
    }

    /**
     * 샘플 이미지 인쇄 테스트 (설정 적용)
     */
    suspend fun testSampleImagePrintWithSettings(settings: ImagePrintSettings): Boolean = withContext(Dispatchers.IO) {
        try {
            // If the printer cannot be initialized, return before anything is printed or logged.
            if (!ensureInitialized()) {
                return@withContext false
            }
            
            Log.d(TAG, "\n=== 샘플 이미지 인쇄 테스트 시작 ===")
            Log.d(TAG, "테스트 설정: $settings")
            
            // 테스트 시작 메시지
            printText("샘플 이미지 인쇄 테스트", 1, 1, true) // 가운데 정렬
            
            // 구분선
            printText("=".repeat(40), 1)
            
            // 설정 정보 출력
            printText("📌 적용된 설정값", 0, bold = true)
            // "%.2f" uses the default locale and toInt() truncates, so a widthScale of 0.855
            // prints "0.86 (85%)".
            printText("폭 비율: ${String.format("%.2f", settings.widthScale)} (${(settings.widthScale * 100).toInt()}%)")
            printText("임계값: ${settings.threshold}")
            printText("밀도: ${settings.density.description}")
            printText("디더링: ${if (settings.dithering) "사용" else "사용 안함"}")
            printText("고급 처리: ${if (settings.useAdvancedProcessing) "활성화" else "비활성화"}")
            
            // 고급 처리 설정 정보
            val advancedSettings = settings.advancedSettings
            // The detail block needs both the flag and non-null advanced settings, but the print
            // path below is picked by useAdvancedProcessing alone.
            if (settings.useAdvancedProcessing && advancedSettings != null) {
                printText("")
                printText("🚀 고급 처리 세부 설정", 0, bold = true)
                printText("슈퍼샘플링: ${if (advancedSettings.enableSupersampling) "활성화 (${advancedSettings.supersamplingFactor}배)" else "비활성화"}")
                printText("란초스 다운샘플링: ${if (advancedSettings.enableLanczosDownsampling) "활성화" else "비활성화"}")
                printText("적응형 임계값: ${if (advancedSettings.enableAdaptiveThreshold) "활성화" else "비활성화"}")
                printText("애킨슨 디더링: ${if (advancedSettings.enableAtkinsonDithering) "활성화" else "비활성화"}")
                printText("엣지 강화: ${if (advancedSettings.enableEdgeEnhancement) "활성화 (${advancedSettings.edgeStrength})" else "비활성화"}")
                printText("감열 최적화: ${if (advancedSettings.enableThermalOptimization) "활성화" else "비활성화"}")
                if (advancedSettings.enableThermalOptimization) {
                    printText("  - 감마 보정: ${advancedSettings.gammaCorrection}")
                    printText("  - 콘트라스트: ${advancedSettings.contrastEnhancement}")
                }
            }
            
            printText("")
            printText("=".repeat(40), 1)
            printText("") // 빈 줄
            
            // 샘플 이미지 생성 및 인쇄
            val sampleWidth = (400 * settings.widthScale).toInt().coerceIn(200, 600)
            // The sample width is 400 scaled by widthScale and clamped to 200..600, e.g. 0.5 gives
            // 200, 1.25 gives 500 and 2.0 gives 600. The height is always 200.
            val sampleBitmap = createSampleImage(sampleWidth, 200)
            
            Log.d(TAG, "샘플 이미지 생성: ${sampleBitmap.width}x${sampleBitmap.height}")
            
            // 설정된 값으로 이미지 인쇄
            val imageSuccess = if (settings.useAdvancedProcessing) {
                // 고급 처리 사용
                printImageWithAdvancedProcessing(sampleBitmap, settings)
            } else {
                // 기본 처리 사용
                printImageWithSettings(sampleBitmap, settings)
            }
            
            // 구분선 및 완료 메시지
            printText("")
            printText("=".repeat(40), 1)
            printText("샘플 테스트 완료", 1, bold = true)
            printText("결과: ${if (imageSuccess) "성공" else "실패"}", 1)
            
            // 메모리 해제
            if (!sampleBitmap.isRecycled) {
                // Recycle only after both print paths have returned, since they read this bitmap.
                sampleBitmap.recycle()
            }
            
            Log.d(TAG, "=== 샘플 이미지 인쇄 테스트 완료 (성공: $imageSuccess) ===")
            // Only the image print decides the result. The return values of the text prints are
            // ignored.
            imageSuccess
        } catch (e: Exception) {
            // Any exception after output has started returns false, so the printed report may be
            // cut off partway.
            Log.e(TAG, "Error in sample image print test with settings", e)
            false
        }
    }

}
