/*
 * Callback for the printer auto-connect routine: stores the reported device, which may be null, in
 * shared state and shows a toast; a null device shows its name as null.
 */
package com.dratetia.smileprintauto.ui.screens

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

class PrinterAutoConnectCallback(
    private val context: Context,
    private val connectedPrinterState: MutableState<BluetoothDevice?>
) : (BluetoothDevice?) -> Unit {
    override fun invoke(device: BluetoothDevice?) {
        connectedPrinterState.value = device
        Toast.makeText(context, "프린터 자동 연결: ${device?.name}", Toast.LENGTH_SHORT).show()
    }
}
