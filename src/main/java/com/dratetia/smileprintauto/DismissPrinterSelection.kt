/*
 * Builds a no-argument callback that stops Bluetooth discovery on the manager before running the
 * given dismiss handler.
 */
package com.dratetia.smileprintauto

import com.dratetia.smileprintauto.printer.BluetoothPrinterManager

class DismissPrinterSelection(
    private val bluetoothManager: BluetoothPrinterManager,
    private val onDismiss: () -> Unit
) : Function0<Unit> {

    override fun invoke() {
        bluetoothManager.stopDiscovery()
        onDismiss()
    }

}
