/*
 * A callback that takes an error string, clears isPrinting, puts the prefixed error into
 * connectionStatus and shows the same text in a long Toast.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

class BasicPrintError(
    private val context: Context,
    private val isPrinting: MutableState<Boolean>,
    private val connectionStatus: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(error: String) {
        isPrinting.value = false
        connectionStatus.value = "기본 WoosimLib 인쇄 실패: $error"
        // Toast.show() needs a thread with a Looper, normally the main thread, so this callback
        // should be invoked there.
        Toast.makeText(context, "기본 WoosimLib 인쇄 실패: $error", Toast.LENGTH_LONG).show()
    }
}
