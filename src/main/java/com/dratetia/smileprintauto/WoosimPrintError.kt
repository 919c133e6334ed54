/*
 * An error callback for WoosimLib printing that resets isPrinting, stores the prefixed error in
 * connectionStatus and shows it in a long Toast.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

class WoosimPrintError(
    private val context: Context,
    private val isPrinting: MutableState<Boolean>,
    private val connectionStatus: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(error: String) {
        isPrinting.value = false
        connectionStatus.value = "WoosimLib 인쇄 실패: $error"
        Toast.makeText(context, "WoosimLib 인쇄 실패: $error", Toast.LENGTH_LONG).show()
    }
}
