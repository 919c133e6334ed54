package com.dratetia.smileprintauto

import android.graphics.Bitmap
import com.dratetia.smileprintauto.printer.WoosimLibPrinter

/**
 * 메소드에 따른 이미지 인쇄
 */
private suspend fun printImageWithMethodAndSettings(
    woosimLibPrinter: WoosimLibPrinter,
    bitmap: Bitmap,
    method: String,
    settings: WoosimLibPrinter.ImagePrintSettings,
    printSettings: Boolean,
    onComplete: () -> Unit,
    onError: (String) -> Unit
): Boolean {

    // Any exception from the settings printout or the image print ends here: onError gets the
    // message and the function returns false instead of throwing.
    try {

        if( printSettings ) {
          // A failure while printing the settings aborts before the image is printed and is
          // reported with its own message, not the generic error below.
          try {

            // 1. 헤더 출력
            woosimLibPrinter.printText("=".repeat(40), 1, 0, false)
            woosimLibPrinter.printText("📋 인쇄 설정 정보", 1, 0, true)
            woosimLibPrinter.printText("=".repeat(40), 1, 0, false)

        // 2. 기본 설정
        woosimLibPrinter.printText("📌 기본 설정", 0, 0, true)
        woosimLibPrinter.printText("인쇄 방식: $method", 0, 0, false)
        // The scale is shown two ways, and toInt truncates the percent: 0.855 prints as "0.86
        // (85%)".
        woosimLibPrinter.printText("폭 비율: ${String.format("%.2f", settings.widthScale)} (${(settings.widthScale * 100).toInt()}%)", 0, 0, false)
        woosimLibPrinter.printText("임계값: ${settings.threshold}", 0, 0, false)
        woosimLibPrinter.printText("밀도: ${settings.density.description}", 0, 0, false)
        woosimLibPrinter.printText("기본 디더링: ${if (settings.dithering) "사용" else "사용 안함"}", 0, 0, false)

        // 3. 고급 이미지 처리
        if (settings.useAdvancedProcessing) {
            woosimLibPrinter.printText("", 0, 0, false)
            woosimLibPrinter.printText("🚀 고급 이미지 처리: 활성화", 0, 0, true)

            // With advanced processing on but advancedSettings null, only the activation line is
            // printed.
            settings.advancedSettings?.let { advanced ->
                woosimLibPrinter.printText("", 0, 0, false)
                woosimLibPrinter.printText("📈 이미지 품질 향상", 0, 0, false)

                // 슈퍼샘플링
                val supersamplingText = if (advanced.enableSupersampling) {
                    "ON (${String.format("%.1f", advanced.supersamplingFactor)}배)"
                } else {
                    "OFF"
                }
                woosimLibPrinter.printText("  슈퍼샘플링: $supersamplingText", 0, 0, false)

                // Lanczos 다운샘플링
                woosimLibPrinter.printText(
                    "  Lanczos 다운샘플링: ${if (advanced.enableLanczosDownsampling) "ON" else "OFF"}",
                    0, 0, false
                )

                woosimLibPrinter.printText("", 0, 0, false)
                woosimLibPrinter.printText("⚫ 이진화 & 디더링", 0, 0, false)
                woosimLibPrinter.printText(
                    "  적응형 임계값: ${if (advanced.enableAdaptiveThreshold) "ON" else "OFF"}",
                    0, 0, false
                )
                woosimLibPrinter.printText(
                    "  Atkinson 디더링: ${if (advanced.enableAtkinsonDithering) "ON" else "OFF"}",
                    0, 0, false
                )

                woosimLibPrinter.printText("", 0, 0, false)
                woosimLibPrinter.printText("✨ 선명도 & 최적화", 0, 0, false)

                val edgeText = if (advanced.enableEdgeEnhancement) {
                    "ON (강도: ${String.format("%.1f", advanced.edgeStrength)})"
                } else {
                    "OFF"
                }
                woosimLibPrinter.printText("  엣지 강화: $edgeText", 0, 0, false)

                woosimLibPrinter.printText(
                    "  감열 최적화: ${if (advanced.enableThermalOptimization) "ON" else "OFF"}",
                    0, 0, false
                )

                // Gamma and contrast are listed only when thermal optimization is on.
                if (advanced.enableThermalOptimization) {
                    woosimLibPrinter.printText(
                        "    감마 보정: ${String.format("%.2f", advanced.gammaCorrection)}",
                        0, 0, false
                    )

                    woosimLibPrinter.printText(
                        "    콘트라스트: ${String.format("%.2f", advanced.contrastEnhancement)}배",
                        0, 0, false
                    )
                }
            }
        } else {
            woosimLibPrinter.printText("", 0, 0, false)
            woosimLibPrinter.printText("🚀 고급 이미지 처리: 비활성화", 0, 0, false)
        }

            // 마무리
            woosimLibPrinter.printText("", 0, 0, false)
            woosimLibPrinter.printText("=".repeat(40), 1, 0, false)
            woosimLibPrinter.printText("", 0, 0, false)
          } catch (e: Exception) {
            onError("설정값 인쇄 실패: ${e.message}")
            return false
          }
        }



        // 이미지 인쇄 실행

        val success = when (method) {
            "ESC_STAR" -> woosimLibPrinter.printImageWithSettings(bitmap, settings)
            "COLUMN_PRINTING" -> woosimLibPrinter.printImageWithColumnMethodAndSettings(
                bitmap,
                settings
            )

            else -> {
                // The method is checked only after the settings block has already been printed. An
                // unknown name still prints that block, then returns false without printing the
                // image.
                onError("알 수 없는 인쇄 방식: $method")
                return false
            }
        }

        // onComplete runs only when the chosen print call returns true. Every other exit calls
        // onError and returns false.
        if (success) {
            onComplete()
            return true
        } else {
            onError("인쇄 실패")
            return false
        }
    } catch (e: Exception) {
        onError("인쇄 중 오류: ${e.message}")
        return false
    }
}
