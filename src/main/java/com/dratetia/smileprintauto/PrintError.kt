/*
 * An error callback that resets isPrinting, writes the prefixed error into connectionStatus and
 * repeats the same text in a long Toast.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

class PrintError(
    private val context: Context,
    private val isPrinting: MutableState<Boolean>,
    private val connectionStatus: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(error: String) {
        isPrinting.value = false
        connectionStatus.value = "인쇄 실패: $error"
        Toast.makeText(context, "인쇄 실패: $error", Toast.LENGTH_LONG).show()
    }
}
