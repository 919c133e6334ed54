/*
 * Runs an OpenCV filtering pass on a bitmap and prints the result on a Woosim printer, reporting
 * progress through Compose MutableState values and Toasts. The caller passes every UI setting as a
 * MutableState. The function reads them into an OpenCVSettings, optionally prints a text summary,
 * scales and filters the image, then hands it to printImageWithSettings with advanced processing
 * off. isPrinting is raised first and lowered in finally, so it clears on every exit path.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.printer.OpenCVImageProcessor
import com.dratetia.smileprintauto.printer.WoosimLibPrinter

// OpenCV 처리 함수
internal suspend fun printWithOpenCv(
    printer: WoosimLibPrinter,
    context: Context,
    processor: OpenCVImageProcessor,
    bitmap: Bitmap,
    // 필요한 모든 상태를 파라미터로 전달
    isPrinting: MutableState<Boolean>,
    connectionStatus: MutableState<String>,
    openCVNoiseReduction: MutableState<Boolean>,
    openCVNoiseStrength: MutableState<Float>,
    openCVSharpen: MutableState<Boolean>,
    openCVSharpenStrength: MutableState<Float>,
    openCVCLAHE: MutableState<Boolean>,
    openCVCLAHEClipLimit: MutableState<Double>,
    openCVMorphology: MutableState<Boolean>,
    openCVMorphologyType: MutableState<OpenCVImageProcessor.MorphType>,
    openCVBilateralFilter: MutableState<Boolean>,
    openCVEdgePreserving: MutableState<Boolean>,
    printSettings: MutableState<Boolean>,
    widthScale: MutableState<Float>,
    threshold: MutableState<Int>,
    selectedDensity: MutableState<WoosimLibPrinter.ImageDensity>,
    dithering: MutableState<Boolean>
) {
    try {
        isPrinting.value = true
        connectionStatus.value = "OpenCV 처리 인쇄 중..."

        // State values are read here for processing; the summary below reads the same states again
        // rather than this object.
        val openCVSettings = OpenCVImageProcessor.OpenCVSettings(
            enableNoiseReduction = openCVNoiseReduction.value,
            noiseReductionStrength = openCVNoiseStrength.value,
            enableSharpen = openCVSharpen.value,
            sharpenStrength = openCVSharpenStrength.value,
            enableCLAHE = openCVCLAHE.value,
            claheClipLimit = openCVCLAHEClipLimit.value,
            enableMorphology = openCVMorphology.value,
            morphologyType = openCVMorphologyType.value,
            enableBilateralFilter = openCVBilateralFilter.value,
            enableEdgePreserving = openCVEdgePreserving.value
        )

        // 먼저 설정값 인쇄
        if (printSettings.value) {
            // A separate try means a failed summary only reports its error and the image still
            // prints. The status set in this catch is then overwritten by the final result
            // message.
            try {
                printer.printText("=".repeat(40), 1)
                printer.printText("🔬 OpenCV 설정 정보", 1, bold = true)
                printer.printText("=".repeat(40), 1)

                printer.printText("📌 기본 설정", 0, bold = true)
                printer.printText("인쇄 방식: OpenCV 처리")
                // For example, widthScale 0.5 prints "0.50 (50%)"; the percentage is truncated by
                // toInt, not rounded.
                printer.printText("폭 비율: ${"%.2f".format(widthScale.value)} (${(widthScale.value * 100).toInt()}%)")
                printer.printText("임계값: ${threshold.value}")
                printer.printText("밀도: ${selectedDensity.value.description}")

                printer.printText("")

                printer.printText("🔬 OpenCV 이미지 처리: 활성화", 0, bold = true)
                printer.printText("")

                printer.printText("📈 OpenCV 설정값")
                printer.printText("노이즈 제거: ${if (openCVNoiseReduction.value) "활성화 (강도: ${openCVNoiseStrength.value})" else "비활성화"}")
                printer.printText("선명도 향상: ${if (openCVSharpen.value) "활성화 (강도: ${openCVSharpenStrength.value})" else "비활성화"}")
                printer.printText("CLAHE: ${if (openCVCLAHE.value) "활성화 (클립한계: ${openCVCLAHEClipLimit.value})" else "비활성화"}")
                printer.printText("모폴로지 연산: ${if (openCVMorphology.value) "활성화 (타입: ${openCVMorphologyType.value})" else "비활성화"}")
                printer.printText("양방향 필터: ${if (openCVBilateralFilter.value) "활성화" else "비활성화"}")
                printer.printText("엣지 보존 필터: ${if (openCVEdgePreserving.value) "활성화" else "비활성화"}")
                printer.printText("")
                printer.printText("=".repeat(40), 1)
                printer.printText("")

            } catch (e: Exception) {
                // e.message can be null, and the string template then shows the text null.
                connectionStatus.value = "설정값 인쇄 실패: ${e.message}"
                Toast.makeText(context, "설정값 인쇄 실패: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }

        // The bitmap width is 832 scaled by widthScale and truncated toward zero. For example,
        // 0.75 gives 624 and 0.7 gives 582 (from 582.4).
        val targetWidth = (832f * widthScale.value).toInt()
        val processedBitmap = processor.processImageWithOpenCV(bitmap, targetWidth, openCVSettings)

        // processedBitmap has already gone through processImageWithOpenCV, so no further processing
        // is asked for this print.
        val settings = WoosimLibPrinter.ImagePrintSettings(
            widthScale = widthScale.value,
            threshold = threshold.value,
            density = selectedDensity.value,
            dithering = dithering.value,
            useAdvancedProcessing = false
        )

        // A false return leads to the failure status and toast below. A thrown exception skips
        // them and goes to the outer catch.
        val success = printer.printImageWithSettings(processedBitmap, settings)
        connectionStatus.value = if (success) "OpenCV 처리 완료" else "OpenCV 처리 실패"
        Toast.makeText(context, if (success) "OpenCV 처리 인쇄 완료!" else "OpenCV 처리 인쇄 실패", Toast.LENGTH_SHORT).show()

    } catch (e: Exception) {
        // Any exception from settings construction, OpenCV processing or the image print ends
        // here. The summary block's own errors are caught earlier and do not reach this point.
        connectionStatus.value = "OpenCV 처리 오류: ${e.message}"
        Toast.makeText(context, "OpenCV 처리 오류: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on success, on failure and after a caught exception, so the printing flag is never
        // left set by this function.
        isPrinting.value = false
    }
}
