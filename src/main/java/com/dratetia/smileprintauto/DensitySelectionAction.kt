/*
 * Click handler bound to one fixed density: it logs the click, makes that density the selected
 * one, and may then recompute the shared width scale.
 */
package com.dratetia.smileprintauto

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.printer.WoosimLibPrinter

internal class DensitySelectionAction(
    private val density: WoosimLibPrinter.ImageDensity,
    private val selectedDensity: MutableState<WoosimLibPrinter.ImageDensity>,
    private val autoWidthCalculation: MutableState<Boolean>,
    private val selectedImageBitmap: MutableState<Bitmap?>,
    private val widthScale: MutableState<Float>
) : (() -> Unit) {
    override fun invoke() {
        println("RadioButton clicked: $density")
        selectedDensity.value = density
        // With auto width on, the width scale follows the newly chosen density
        if (autoWidthCalculation.value && selectedImageBitmap.value != null) {
            // The scale is computed from the fixed density passed at construction; with auto width
            // off or no bitmap loaded, the previous scale stays as it was.
            val newScale = calculateOptimalWidthScale(
                selectedImageBitmap.value!!,
                density
            )
            println("RadioButton: Updating widthScale to $newScale")
            widthScale.value = newScale
        }
    }
}
