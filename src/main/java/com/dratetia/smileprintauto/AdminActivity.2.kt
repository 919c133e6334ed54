package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.printer.WoosimLibPrinter

// Small read and write helpers that the image print screen uses to get and set
// its remembered state values.
fun getWidthScale(widthScaleState: MutableState<Float>) = widthScaleState.value

/**
 * Writing .value notifies every composable that read this state, so they recompose. These helpers
 * hold nothing themselves, and the state object stays with whoever remembered it.
 */
fun setWidthScale(widthScaleState: MutableState<Float>, value: Float) {
    widthScaleState.value = value
}

/**
 * Reading .value during composition subscribes the calling composable to later changes of this
 * state. A read from a click handler or other callback only takes the current value.
 */
fun getAutoWidthCalculation(autoWidthCalculationState: MutableState<Boolean>) = autoWidthCalculationState.value

fun setAutoWidthCalculation(autoWidthCalculationState: MutableState<Boolean>, value: Boolean) {
    autoWidthCalculationState.value = value
}

fun getThreshold(thresholdState: MutableState<Int>) = thresholdState.value

/**
 * The threshold is stored exactly as given, with no clamping. Any range the print path expects
 * must be kept by the caller.
 */
fun setThreshold(thresholdState: MutableState<Int>, value: Int) {
    thresholdState.value = value
}

fun getSelectedDensity(selectedDensityState: MutableState<WoosimLibPrinter.ImageDensity>) = selectedDensityState.value

/**
 * Only the selected enum constant is stored. Switching to the same constant is still a write to
 * the state.
 */
fun setSelectedDensity(selectedDensityState: MutableState<WoosimLibPrinter.ImageDensity>, value: WoosimLibPrinter.ImageDensity) {
    selectedDensityState.value = value
}

fun getDithering(ditheringState: MutableState<Boolean>) = ditheringState.value

fun setDithering(ditheringState: MutableState<Boolean>, value: Boolean) {
    ditheringState.value = value
}

fun getShowSettings(showSettingsState: MutableState<Boolean>) = showSettingsState.value

fun setShowSettings(showSettingsState: MutableState<Boolean>, value: Boolean) {
    showSettingsState.value = value
}

fun getPrintSettings(printSettingsState: MutableState<Boolean>) = printSettingsState.value

fun setPrintSettings(printSettingsState: MutableState<Boolean>, value: Boolean) {
    printSettingsState.value = value
}

fun getTitlePrintEnabled(titlePrintEnabledState: MutableState<Boolean>) = titlePrintEnabledState.value

fun setTitlePrintEnabled(titlePrintEnabledState: MutableState<Boolean>, value: Boolean) {
    titlePrintEnabledState.value = value
}

fun getPrintDateTime(printDateTimeState: MutableState<Boolean>) = printDateTimeState.value

fun setPrintDateTime(printDateTimeState: MutableState<Boolean>, value: Boolean) {
    printDateTimeState.value = value
}

fun getOverlayPrint(overlayPrintState: MutableState<Boolean>) = overlayPrintState.value

fun setOverlayPrint(overlayPrintState: MutableState<Boolean>, value: Boolean) {
    overlayPrintState.value = value
}

fun getAutoRotateLandscape(autoRotateLandscapeState: MutableState<Boolean>) = autoRotateLandscapeState.value

fun setAutoRotateLandscape(autoRotateLandscapeState: MutableState<Boolean>, value: Boolean) {
    autoRotateLandscapeState.value = value
}

fun getFooterPrintEnabled(footerPrintEnabledState: MutableState<Boolean>) = footerPrintEnabledState.value

fun setFooterPrintEnabled(footerPrintEnabledState: MutableState<Boolean>, value: Boolean) {
    footerPrintEnabledState.value = value
}

fun getFooterUrl(footerUrlState: MutableState<String>) = footerUrlState.value

/**
 * An empty string is stored as is. Nothing here trims or checks the text.
 */
fun setFooterUrl(footerUrlState: MutableState<String>, value: String) {
    footerUrlState.value = value
}

fun getFooterDescription(footerDescriptionState: MutableState<String>) = footerDescriptionState.value

/**
 * Like the footer URL, the description is stored verbatim, empty or not.
 */
fun setFooterDescription(footerDescriptionState: MutableState<String>, value: String) {
    footerDescriptionState.value = value
}

fun getBixolonDensity(bixolonDensityState: MutableState<Int>) = bixolonDensityState.value

/**
 * Any Int is accepted here, including zero and negatives. Limits on the density belong to the
 * caller.
 */
fun setBixolonDensity(bixolonDensityState: MutableState<Int>, value: Int) {
    bixolonDensityState.value = value
}

// === Woosim 밝기/선명도/이진화 설정 Getter/Setter ===
fun getWoosimDensity(woosimDensityState: MutableState<Int>) = woosimDensityState.value

/**
 * Like the other Woosim setters below, this stores the value without validation.
 */
fun setWoosimDensity(woosimDensityState: MutableState<Int>, value: Int) {
    woosimDensityState.value = value
}

fun getWoosimBrightnessOffset(woosimBrightnessOffsetState: MutableState<Float>) = woosimBrightnessOffsetState.value

/**
 * Negative offsets are kept unchanged, so the sign is preserved for whatever reads this value.
 */
fun setWoosimBrightnessOffset(woosimBrightnessOffsetState: MutableState<Float>, value: Float) {
    woosimBrightnessOffsetState.value = value
}

fun getWoosimContrastLevel(woosimContrastLevelState: MutableState<Float>) = woosimContrastLevelState.value

fun setWoosimContrastLevel(woosimContrastLevelState: MutableState<Float>, value: Float) {
    // Zero and negative contrast levels are not rejected here.
    woosimContrastLevelState.value = value
}

fun getWoosimThreshold(woosimThresholdState: MutableState<Int>) = woosimThresholdState.value

fun setWoosimThreshold(woosimThresholdState: MutableState<Int>, value: Int) {
    woosimThresholdState.value = value
}

private fun getAutoDensityAdjustment(autoDensityAdjustmentState: MutableState<Boolean>) = autoDensityAdjustmentState.value

private fun setAutoDensityAdjustment(autoDensityAdjustmentState: MutableState<Boolean>, value: Boolean) {
    autoDensityAdjustmentState.value = value
}

fun getUseAdvancedProcessing(useAdvancedProcessingState: MutableState<Boolean>) = useAdvancedProcessingState.value

fun setUseAdvancedProcessing(useAdvancedProcessingState: MutableState<Boolean>, value: Boolean) {
    useAdvancedProcessingState.value = value
}

fun getEnableSupersampling(enableSupersamplingState: MutableState<Boolean>) = enableSupersamplingState.value

fun setEnableSupersampling(enableSupersamplingState: MutableState<Boolean>, value: Boolean) {
    enableSupersamplingState.value = value
}

fun getEnableLanczosDownsampling(enableLanczosDownsamplingState: MutableState<Boolean>) = enableLanczosDownsamplingState.value

fun setEnableLanczosDownsampling(enableLanczosDownsamplingState: MutableState<Boolean>, value: Boolean) {
    enableLanczosDownsamplingState.value = value
}

fun getEnableAdaptiveThreshold(enableAdaptiveThresholdState: MutableState<Boolean>) = enableAdaptiveThresholdState.value

fun setEnableAdaptiveThreshold(enableAdaptiveThresholdState: MutableState<Boolean>, value: Boolean) {
    enableAdaptiveThresholdState.value = value
}

fun getEnableAtkinsonDithering(enableAtkinsonDitheringState: MutableState<Boolean>) = enableAtkinsonDitheringState.value

fun setEnableAtkinsonDithering(enableAtkinsonDitheringState: MutableState<Boolean>, value: Boolean) {
    enableAtkinsonDitheringState.value = value
}

fun getEnableEdgeEnhancement(enableEdgeEnhancementState: MutableState<Boolean>) = enableEdgeEnhancementState.value

fun setEnableEdgeEnhancement(enableEdgeEnhancementState: MutableState<Boolean>, value: Boolean) {
    enableEdgeEnhancementState.value = value
}

fun getEnableThermalOptimization(enableThermalOptimizationState: MutableState<Boolean>) = enableThermalOptimizationState.value

fun setEnableThermalOptimization(enableThermalOptimizationState: MutableState<Boolean>, value: Boolean) {
    enableThermalOptimizationState.value = value
}

fun getSupersamplingFactor(supersamplingFactorState: MutableState<Float>) = supersamplingFactorState.value

/**
 * A factor of zero or below is stored as given. Nothing here guards a later division or scaling by
 * it.
 */
fun setSupersamplingFactor(supersamplingFactorState: MutableState<Float>, value: Float) {
    supersamplingFactorState.value = value
}

fun getGammaCorrection(gammaCorrectionState: MutableState<Float>) = gammaCorrectionState.value

fun setGammaCorrection(gammaCorrectionState: MutableState<Float>, value: Float) {
    // The gamma value is not range-checked. Zero or negative values pass straight through to
    // readers.
    gammaCorrectionState.value = value
}

fun getContrastEnhancement(contrastEnhancementState: MutableState<Float>) = contrastEnhancementState.value

fun setContrastEnhancement(contrastEnhancementState: MutableState<Float>, value: Float) {
    contrastEnhancementState.value = value
}

fun getEdgeStrength(edgeStrengthState: MutableState<Float>) = edgeStrengthState.value

fun setEdgeStrength(edgeStrengthState: MutableState<Float>, value: Float) {
    edgeStrengthState.value = value
}

// === BMP 24비트 설정 ===
fun getUseBmp24HighQuality(useBmp24HighQualityState: MutableState<Boolean>) = useBmp24HighQualityState.value

fun setUseBmp24HighQuality(useBmp24HighQualityState: MutableState<Boolean>, value: Boolean) {
    useBmp24HighQualityState.value = value
}

fun getBmp24UseMaxWidth(bmp24UseMaxWidthState: MutableState<Boolean>) = bmp24UseMaxWidthState.value

fun setBmp24UseMaxWidth(bmp24UseMaxWidthState: MutableState<Boolean>, value: Boolean) {
    bmp24UseMaxWidthState.value = value
}

fun getBmp24CustomWidth(bmp24CustomWidthState: MutableState<Int>) = bmp24CustomWidthState.value

/**
 * The custom width is kept unchecked, including zero or negative values. It is stored even while
 * the max-width flag is set.
 */
fun setBmp24CustomWidth(bmp24CustomWidthState: MutableState<Int>, value: Int) {
    bmp24CustomWidthState.value = value
}

fun getBmp24EnhanceQuality(bmp24EnhanceQualityState: MutableState<Boolean>) = bmp24EnhanceQualityState.value

fun setBmp24EnhanceQuality(bmp24EnhanceQualityState: MutableState<Boolean>, value: Boolean) {
    bmp24EnhanceQualityState.value = value
}

fun getBmp24EnableDithering(bmp24EnableDitheringState: MutableState<Boolean>) = bmp24EnableDitheringState.value

fun setBmp24EnableDithering(bmp24EnableDitheringState: MutableState<Boolean>, value: Boolean) {
    bmp24EnableDitheringState.value = value
}

fun getBmp24Threshold(bmp24ThresholdState: MutableState<Int>) = bmp24ThresholdState.value

fun setBmp24Threshold(bmp24ThresholdState: MutableState<Int>, value: Int) {
    // The threshold is stored without clamping, independent of the threshold held by setThreshold.
    bmp24ThresholdState.value = value
}

fun getBmp24ContrastLevel(bmp24ContrastLevelState: MutableState<Float>) = bmp24ContrastLevelState.value

fun setBmp24ContrastLevel(bmp24ContrastLevelState: MutableState<Float>, value: Float) {
    // The contrast level is stored without bounds, like the Woosim contrast level.
    bmp24ContrastLevelState.value = value
}
