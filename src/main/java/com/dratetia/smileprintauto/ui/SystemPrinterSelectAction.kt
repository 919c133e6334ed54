/*
 * Click handler that selects the system printer in UI state. SavePrinterTypeAction later leaves
 * the printer manager alone for this value.
 */
package com.dratetia.smileprintauto.ui

import androidx.compose.runtime.MutableState

// 프린터 타입 선택 액션들
internal class SystemPrinterSelectAction(

    private val selectedPrinterType: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedPrinterType.value = "SYSTEM_PRINTER"
    }
}
