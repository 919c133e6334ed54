/*
 * Binds one printer to the selection callback, so calling this no-argument action passes that
 * printer on.
 */
package com.dratetia.smileprintauto

import android.bluetooth.BluetoothDevice

class PrinterSelectedAction(
    private val onPrinterSelected: (BluetoothDevice) -> Unit,
    private val printer: BluetoothDevice
) : Function0<Unit> {
    override fun invoke() {
        onPrinterSelected(printer)
    }

}
