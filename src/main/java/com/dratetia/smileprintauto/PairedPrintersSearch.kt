/*
 * On each call, asks the Bluetooth manager for paired printers and replaces the whole list in the
 * Compose state with the result.
 */
package com.dratetia.smileprintauto

import android.bluetooth.BluetoothDevice

import androidx.compose.runtime.MutableState

import com.dratetia.smileprintauto.printer.BluetoothPrinterManager

class PairedPrintersSearch(
    private val bluetoothManager: BluetoothPrinterManager,
    private val pairedPrinters: MutableState<List<BluetoothDevice>>
) : Function0<Unit> {

    override fun invoke() {
        pairedPrinters.value = bluetoothManager.searchForPairedPrinters()
    }

}
