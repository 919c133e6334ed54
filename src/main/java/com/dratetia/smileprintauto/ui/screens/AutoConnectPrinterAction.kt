/*
 * Suspending entry point that asks autoConnectToPrinter to reconnect to the printer at the stored
 * address, passing a callback that writes the resulting device into the shared Compose state.
 */
package com.dratetia.smileprintauto.ui.screens

import android.bluetooth.BluetoothDevice
import android.content.Context

import androidx.compose.runtime.MutableState

import com.dratetia.smileprintauto.utils.autoConnectToPrinter

class AutoConnectPrinterAction(
    private val context: Context,
    private val lastPrinterAddress: String,
    private val connectedPrinterState: MutableState<BluetoothDevice?>
) {
    suspend operator fun invoke() {
        autoConnectToPrinter(
            context,
            lastPrinterAddress,
            PrinterAutoConnectCallback(context, connectedPrinterState)
        )
    }
}
