package com.dratetia.smileprintauto

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.dratetia.smileprintauto.printer.OpenCVImageProcessor
import com.dratetia.smileprintauto.printer.WSPi450Printer
import com.dratetia.smileprintauto.printer.WoosimLibPrinter
import com.dratetia.smileprintauto.printer.WoosimPrinter
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 이미지 프린트 화면 설정 상태의 읽기/쓰기 함수 (상태 Delegate를 인자로 받음).

// BMP24 관련
internal fun readBmp24BrightnessOffset(bmp24BrightnessOffsetDelegate: MutableState<Float>): Float = bmp24BrightnessOffsetDelegate.value
/**
 * These read/write pairs only unwrap the MutableState they are given. Writing triggers
 * recomposition of anything reading that state.
 */
internal fun writeBmp24BrightnessOffset(bmp24BrightnessOffsetDelegate: MutableState<Float>, value: Float) { bmp24BrightnessOffsetDelegate.value = value }

internal fun readBmp24PrintDensity(bmp24PrintDensityDelegate: MutableState<Int>): Int = bmp24PrintDensityDelegate.value
internal fun writeBmp24PrintDensity(bmp24PrintDensityDelegate: MutableState<Int>, value: Int) { bmp24PrintDensityDelegate.value = value }

internal fun readBmp24FeedLines(bmp24FeedLinesDelegate: MutableState<Int>): Int = bmp24FeedLinesDelegate.value
internal fun writeBmp24FeedLines(bmp24FeedLinesDelegate: MutableState<Int>, value: Int) { bmp24FeedLinesDelegate.value = value }

internal fun readBmp24UseWoosimAPI(bmp24UseWoosimAPIDelegate: MutableState<Boolean>): Boolean = bmp24UseWoosimAPIDelegate.value
internal fun writeBmp24UseWoosimAPI(bmp24UseWoosimAPIDelegate: MutableState<Boolean>, value: Boolean) { bmp24UseWoosimAPIDelegate.value = value }

internal fun readBmp24ForcePageMode(bmp24ForcePageModeDelegate: MutableState<Boolean>): Boolean = bmp24ForcePageModeDelegate.value
internal fun writeBmp24ForcePageMode(bmp24ForcePageModeDelegate: MutableState<Boolean>, value: Boolean) { bmp24ForcePageModeDelegate.value = value }

// OpenCV 관련
internal fun readUseOpenCVProcessing(useOpenCVProcessingDelegate: MutableState<Boolean>): Boolean = useOpenCVProcessingDelegate.value
internal fun writeUseOpenCVProcessing(useOpenCVProcessingDelegate: MutableState<Boolean>, value: Boolean) { useOpenCVProcessingDelegate.value = value }

internal fun readOpenCVNoiseReduction(openCVNoiseReductionDelegate: MutableState<Boolean>): Boolean = openCVNoiseReductionDelegate.value
internal fun writeOpenCVNoiseReduction(openCVNoiseReductionDelegate: MutableState<Boolean>, value: Boolean) { openCVNoiseReductionDelegate.value = value }

internal fun readOpenCVNoiseStrength(openCVNoiseStrengthDelegate: MutableState<Float>): Float = openCVNoiseStrengthDelegate.value
internal fun writeOpenCVNoiseStrength(openCVNoiseStrengthDelegate: MutableState<Float>, value: Float) { openCVNoiseStrengthDelegate.value = value }

internal fun readOpenCVSharpen(openCVSharpenDelegate: MutableState<Boolean>): Boolean = openCVSharpenDelegate.value
internal fun writeOpenCVSharpen(openCVSharpenDelegate: MutableState<Boolean>, value: Boolean) { openCVSharpenDelegate.value = value }

internal fun readOpenCVSharpenStrength(openCVSharpenStrengthDelegate: MutableState<Float>): Float = openCVSharpenStrengthDelegate.value
internal fun writeOpenCVSharpenStrength(openCVSharpenStrengthDelegate: MutableState<Float>, value: Float) { openCVSharpenStrengthDelegate.value = value }

internal fun readOpenCVCLAHE(openCVCLAHEDelegate: MutableState<Boolean>): Boolean = openCVCLAHEDelegate.value
internal fun writeOpenCVCLAHE(openCVCLAHEDelegate: MutableState<Boolean>, value: Boolean) { openCVCLAHEDelegate.value = value }

internal fun readOpenCVCLAHEClipLimit(openCVCLAHEClipLimitDelegate: MutableState<Double>): Double = openCVCLAHEClipLimitDelegate.value
internal fun writeOpenCVCLAHEClipLimit(openCVCLAHEClipLimitDelegate: MutableState<Double>, value: Double) { openCVCLAHEClipLimitDelegate.value = value }

internal fun readOpenCVMorphology(openCVMorphologyDelegate: MutableState<Boolean>): Boolean = openCVMorphologyDelegate.value
internal fun writeOpenCVMorphology(openCVMorphologyDelegate: MutableState<Boolean>, value: Boolean) { openCVMorphologyDelegate.value = value }

internal fun readOpenCVMorphologyType(openCVMorphologyTypeDelegate: MutableState<OpenCVImageProcessor.MorphType>): OpenCVImageProcessor.MorphType = openCVMorphologyTypeDelegate.value
internal fun writeOpenCVMorphologyType(openCVMorphologyTypeDelegate: MutableState<OpenCVImageProcessor.MorphType>, value: OpenCVImageProcessor.MorphType) { openCVMorphologyTypeDelegate.value = value }

internal fun readOpenCVBilateralFilter(openCVBilateralFilterDelegate: MutableState<Boolean>): Boolean = openCVBilateralFilterDelegate.value
internal fun writeOpenCVBilateralFilter(openCVBilateralFilterDelegate: MutableState<Boolean>, value: Boolean) { openCVBilateralFilterDelegate.value = value }

internal fun readOpenCVEdgePreserving(openCVEdgePreservingDelegate: MutableState<Boolean>): Boolean = openCVEdgePreservingDelegate.value
internal fun writeOpenCVEdgePreserving(openCVEdgePreservingDelegate: MutableState<Boolean>, value: Boolean) { openCVEdgePreservingDelegate.value = value }

/**
 * Gives a print width scale that is always between 0.3 and 1.5. A null bitmap returns 1.0 without
 * any calculation.
 */
private fun calculateOptimalWidthScale(bitmap: Bitmap?, density: WoosimLibPrinter.ImageDensity): Float {
    if (bitmap == null) {
        println("calculateOptimalWidthScale: bitmap is null")
        return 1.0f
    }
    
    // A zero width makes the float division below give Infinity, which the clamp turns into 1.5.
    val imageWidth = bitmap.width
    val imageHeight = bitmap.height
    println("calculateOptimalWidthScale: Image ${imageWidth}x${imageHeight}, Density: $density")
    
    // 기준 너비와 그 너비에서의 기준 스케일
    val referenceWidth = 992f
    val referenceScale = 0.5f
    
    // 밀도별 보정 계수
    val densityMultiplier = when (density) {
        WoosimLibPrinter.ImageDensity.LOW -> 1.6f
        WoosimLibPrinter.ImageDensity.NORMAL -> 1.2f
        WoosimLibPrinter.ImageDensity.HIGH -> 0.8f
        // The multipliers do not follow density order: HIGH scales below VERY_HIGH. The `when`
        // must list every ImageDensity value, or this stops compiling.
        WoosimLibPrinter.ImageDensity.VERY_HIGH -> 1.0f
    }
    
    // 기준 너비 대비 현재 이미지 크기로 스케일 계산
    val baseScale = referenceWidth * referenceScale / imageWidth
    // For example, a 992 px wide image at NORMAL gives 992*0.5/992 = 0.5, times 1.2 = 0.6. A 496
    // px image at LOW gives 1.0 * 1.6 = 1.6, which the clamp cuts to 1.5.
    val adjustedScale = baseScale * densityMultiplier
    
    println("calculateOptimalWidthScale: baseScale=$baseScale, densityFactor=$densityMultiplier, calculated=$adjustedScale")
    
    // 스케일 범위: 0.3~1.5
    val finalScale = adjustedScale.coerceIn(0.3f, 1.5f)
    println("calculateOptimalWidthScale: final scale=$finalScale")
    
    return finalScale
}

// 프린터 타입 선택 (WOOSIM, WSP)
internal fun readPrinterType(printerTypeDelegate: MutableState<String>): String = printerTypeDelegate.value
internal fun writePrinterType(printerTypeDelegate: MutableState<String>, value: String) { printerTypeDelegate.value = value }

/**
 * The order of checks matters. A name containing both "WOOSIM" and "450" maps to "WOOSIMLIB". A
 * null or unmatched name also falls back to "WOOSIMLIB", so this never returns "WOOSIM".
 */
private fun detectPrinterType(device: BluetoothDevice): String {
    val deviceName = device.name?.uppercase() ?: ""
    
    // WOOSIM 프린터 우선 체크
    return when {
        deviceName.contains("WOOSIM") -> "WOOSIMLIB"
        deviceName.contains("WSP") || deviceName.contains("i450") || deviceName.contains("450") -> "WSP"
        else -> "WOOSIMLIB"
    }
}

// 활성화된 프린터를 통합해서 반환하는 함수
private fun getActivePrinter(
    woosimPrinter: WoosimPrinter,
    woosimLibPrinter: WoosimLibPrinter,
    wspPrinter: WSPi450Printer,
    printerTypeDelegate: androidx.compose.runtime.MutableState<String>
): Any {
    // Only the exact strings "WOOSIM" and "WSP" pick those printers. Any other value, including
    // "WOOSIMLIB", gets woosimLibPrinter. Callers receive Any and must cast to the printer type
    // they expect.
    return when (readPrinterType(printerTypeDelegate)) {
        "WOOSIM" -> woosimPrinter
        "WSP" -> wspPrinter
        else -> woosimLibPrinter
    }
}
