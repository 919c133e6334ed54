package com.dratetia.smileprintauto

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dratetia.smileprintauto.printer.AdvancedImageProcessor
import com.dratetia.smileprintauto.printer.WoosimLibPrinter

/**
 * 특수 처리된 이미지를 인쇄하며 설정값도 함께 인쇄하는 함수
 *
 * 이 함수는 다양한 이미지 처리 알고리즘을 적용한 후 결과 이미지를 프린터로 출력하고,
 * 선택적으로 현재 설정값들을 함께 인쇄하는 기능을 제공합니다.
 *
 * @param woosimLibPrinter WoosimLibPrinter 인스턴스
 * @param context Android Context
 * @param bitmap 원본 비트맵 이미지
 */
suspend fun printImageWithSettings(
    woosimLibPrinter: WoosimLibPrinter,
    context: Context,
    bitmap: Bitmap,
    isPrintingDelegate: MutableState<Boolean>,
    connectionStatusDelegate: MutableState<String>,
    enableSupersamplingDelegate: MutableState<Boolean>,
    supersamplingFactorDelegate: MutableState<Float>,
    enableLanczosDownsamplingDelegate: MutableState<Boolean>,
    enableAdaptiveThresholdDelegate: MutableState<Boolean>,
    enableAtkinsonDitheringDelegate: MutableState<Boolean>,
    enableEdgeEnhancementDelegate: MutableState<Boolean>,
    enableThermalOptimizationDelegate: MutableState<Boolean>,
    gammaCorrectionDelegate: MutableState<Float>,
    contrastEnhancementDelegate: MutableState<Float>,
    thresholdDelegate: MutableState<Int>,
    edgeStrengthDelegate: MutableState<Float>,
    widthScaleDelegate: MutableState<Float>,
    selectedDensityDelegate: MutableState<WoosimLibPrinter.ImageDensity>,
    ditheringDelegate: MutableState<Boolean>,
    printSettingsDelegate: MutableState<Boolean>
) {
    // The finally block always sets isPrintingDelegate back to false, whether printing succeeds,
    // returns false or throws.
    try {
        // 1단계: 인쇄 작업 시작 및 UI 상태 업데이트
        // 버튼 비활성화 및 상태 표시
        isPrintingDelegate.value = true
        // Set before any printer call, so the UI shows the busy state during the settings text as
        // well as the image.
        connectionStatusDelegate.value = "고급 처리 인쇄 중..."
        // 1단계: 고급 처리 설정 준비 (모든 파라미터 포함)
        val advancedSettings = AdvancedImageProcessor.ProcessingSettings(
            enableSupersampling = enableSupersamplingDelegate.value,
            supersamplingFactor = supersamplingFactorDelegate.value,
            enableLanczosDownsampling = enableLanczosDownsamplingDelegate.value,
            enableAdaptiveThreshold = enableAdaptiveThresholdDelegate.value,
            enableAtkinsonDithering = enableAtkinsonDitheringDelegate.value,
            enableEdgeEnhancement = enableEdgeEnhancementDelegate.value,
            enableThermalOptimization = enableThermalOptimizationDelegate.value,
            gammaCorrection = gammaCorrectionDelegate.value,
            contrastEnhancement = contrastEnhancementDelegate.value,
            adaptiveThreshold = thresholdDelegate.value,
            edgeStrength = edgeStrengthDelegate.value
        )

        // 2단계: 기본 이미지 인쇄 설정 준비
        val settings = WoosimLibPrinter.ImagePrintSettings(
            widthScale = widthScaleDelegate.value,
            threshold = thresholdDelegate.value,
            density = selectedDensityDelegate.value,
            dithering = ditheringDelegate.value,
            useAdvancedProcessing = true,  // 고급 처리 기능 활성화
            advancedSettings = advancedSettings
        )

        // Kept in its own try so that a failure while printing the settings block does not stop
        // the image from printing; execution carries on to step 4.
        try {
            // 3단계: 설정값 정보 인쇄 (사용자가 선택한 경우)
            if (printSettingsDelegate.value) {
                // 3-1: 설정 정보 헤더 인쇄
                woosimLibPrinter.printText("=".repeat(40), 1)
                woosimLibPrinter.printText("📋 고급 처리 설정 정보", 1, bold = true)
                // The header, the footer and this line all use the same 40-character rule with
                // alignment argument 1.
                woosimLibPrinter.printText("=".repeat(40), 1)

                // 3-2: 기본 이미지 처리 설정 정보 인쇄
                woosimLibPrinter.printText("📌 기본 설정", 0, bold = true)
                woosimLibPrinter.printText("인쇄 방식: 고급 처리")
                // String.format rounds but toInt() truncates, so 0.755 prints as "0.76 (75%)". The
                // default locale may also use a comma as the decimal separator.
                woosimLibPrinter.printText("폭 비율: ${String.format("%.2f", widthScaleDelegate.value)} (${(widthScaleDelegate.value * 100).toInt()}%)")
                // This one threshold value feeds both advancedSettings and settings, so the
                // printed number covers both.
                woosimLibPrinter.printText("임계값: ${thresholdDelegate.value}")
                woosimLibPrinter.printText("밀도: ${selectedDensityDelegate.value.description}")
                woosimLibPrinter.printText("기본 디더링: ${if (ditheringDelegate.value) "사용" else "사용 안함"}")
                woosimLibPrinter.printText("")

                // 3-3: 고급 처리 설정 정보 인쇄
                woosimLibPrinter.printText("🚀 고급 이미지 처리: 활성화", 0, bold = true)
                woosimLibPrinter.printText("")

                // 3-4: 해상도 개선 관련 설정 인쇄
                woosimLibPrinter.printText("📈 이미지 품질 향상")
                // The factor is shown with one decimal and only when supersampling is on, so 2.0
                // prints as "ON (2.0배)".
                woosimLibPrinter.printText("  슈퍼샘플링: ${
                    if (enableSupersamplingDelegate.value)
                        "ON (${String.format("%.1f", supersamplingFactorDelegate.value)}배)"
                    else "OFF"
                }")
                woosimLibPrinter.printText("  Lanczos 다운샘플링: ${if (enableLanczosDownsamplingDelegate.value) "ON" else "OFF"}")
                woosimLibPrinter.printText("")

                // 3-5: 이진화 관련 설정 인쇄
                woosimLibPrinter.printText("⚫ 이진화 & 디더링")
                woosimLibPrinter.printText("  적응형 임계값: ${if (enableAdaptiveThresholdDelegate.value) "ON" else "OFF"}")
                woosimLibPrinter.printText("  Atkinson 디더링: ${if (enableAtkinsonDitheringDelegate.value) "ON" else "OFF"}")
                woosimLibPrinter.printText("")

                // 3-6: 선명도 관련 설정 인쇄
                woosimLibPrinter.printText("✨ 선명도 & 최적화")
                woosimLibPrinter.printText("  엣지 강화: ${
                    if (enableEdgeEnhancementDelegate.value)
                        "ON (강도: ${String.format("%.1f", edgeStrengthDelegate.value)})"
                    else "OFF"
                }")
                woosimLibPrinter.printText("  감열 최적화: ${if (enableThermalOptimizationDelegate.value) "ON" else "OFF"}")

                // 감열 최적화가 활성화된 경우 세부 설정 추가
                if (enableThermalOptimizationDelegate.value) {
                    // Gamma and contrast are always passed to advancedSettings, but they are
                    // printed only while thermal optimization is on.
                    woosimLibPrinter.printText("    감마 보정: ${String.format("%.2f", gammaCorrectionDelegate.value)}")
                    woosimLibPrinter.printText("    콘트라스트: ${String.format("%.2f", contrastEnhancementDelegate.value)}배")
                }

                // 설정 정보 인쇄 완료 및 구분선
                woosimLibPrinter.printText("")
                woosimLibPrinter.printText("=".repeat(40), 1)
                woosimLibPrinter.printText("")
            }
        } catch (e: Exception) {
            // The next status assignment overwrites this message, so once the image step finishes,
            // the toast is the only lasting sign that the settings block failed.
            connectionStatusDelegate.value = "설정값 인쇄 실패: ${e.message}"
            Toast.makeText(context, "설정값 인쇄 실패: ${e.message}", Toast.LENGTH_SHORT).show()
        }

        // 4단계: 이미지 처리 및 인쇄 실행
        // 모든 설정을 적용하여 실제 이미지 처리 및 인쇄 수행
        val success = woosimLibPrinter.printImageWithAdvancedProcessing(bitmap, settings)

        // 5단계: 결과 처리 및 사용자 피드백
        // 성공 또는 실패 메시지를 사용자에게 표시
        connectionStatusDelegate.value = if (success) "고급 처리 완료" else "고급 처리 실패"
        // A false result and a thrown exception get different messages, so a user can tell a
        // failed print from an error.
        Toast.makeText(context,
            if (success) "고급 처리 인쇄 완료!"
            else "고급 처리 인쇄 실패",
            Toast.LENGTH_SHORT
        ).show()

    } catch (e: Exception) {
        // 오류 발생 시 에러 메시지 표시
        connectionStatusDelegate.value = "고급 처리 오류: ${e.message}"
        Toast.makeText(context, "고급 처리 오류: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // 인쇄 완료 후 버튼 다시 활성화
        isPrintingDelegate.value = false
    }
}
