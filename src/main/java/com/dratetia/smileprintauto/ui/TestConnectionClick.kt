/*
 * Builds the click handler for the connection test. An empty printer IP only sets a status
 * message; otherwise the handler launches PrinterConnectionTest's block in the given scope.
 */
package com.dratetia.smileprintauto.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun TestConnectionClick(
    scope: CoroutineScope,
    printerIp: MutableState<String>,
    statusMessage: MutableState<String>,
    context: Context,
    isTestingConnection: MutableState<Boolean>
): () -> Unit {
    return {
        // The IP is read on each click, not when the handler is built.
        var readPrinterIp = printerIp.value
        // Only emptiness is checked, so whitespace-only input passes.
        if (readPrinterIp.isEmpty()) {
            statusMessage.value = "프린터 IP 주소를 입력하세요"
        } else {
            scope.launch(
                block = PrinterConnectionTest(
                    context,
                    isTestingConnection,
                    printerIp,
                    statusMessage
                )
            )
        }
    }
}
