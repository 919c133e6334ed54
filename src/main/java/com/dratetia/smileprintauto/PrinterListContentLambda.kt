/*
 * Renders the Bluetooth devices held in discoveredPrinters as a lazy list, one card per device
 * with its name, address and a pair button. invoke serves as the LazyListScope content block: it
 * reads the current list once, then each row reads the pairing state to choose its button's label
 * and enabled flag. A click passes the coroutine scope, manager, context, all four state holders
 * and the tapped device to pairWithDevice.
 */
package com.dratetia.smileprintauto

import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dratetia.smileprintauto.printer.BluetoothPrinterManager

import kotlinx.coroutines.CoroutineScope

/**
 * Lists the discovered printers as cards, each with a button to pair with it.
 */
internal class PrinterListContentLambda(
    private val discoveredPrinters: MutableState<List<BluetoothDevice>>,
    private val isPairing: MutableState<Boolean>,
    private val pairingDevice: MutableState<BluetoothDevice?>,
    private val coroutineScope: CoroutineScope,
    private val bluetoothManager: BluetoothPrinterManager,
    private val context: Context,
    private val pairedPrinters: MutableState<List<BluetoothDevice>>
) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {
        // The row count and each index lookup both use this one list, so they stay consistent with
        // each other within one pass.
        val items = getDiscoveredPrinters(discoveredPrinters)
        // No key is given, so rows are identified by position; contentType returns null for every
        // index, so all rows share one content type.
        listScope.items(
            count = items.size,
            contentType = { _: Int -> null as Nothing? }
        ) { index: Int ->
            val device = items[index]
            Card(modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp)) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // A device name can be null, so the card falls back to a fixed label rather
                    // than showing nothing.
                    Text(text = device.name ?: "Unknown Device", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        text = device.address, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Disabled only when a pairing is running and it is this device; while device
                    // A pairs, device B's button stays enabled.
                    val isEnabled =
                        !getIsPairing(isPairing) || getPairingDevice(pairingDevice) != device
                    // The label uses the exact negation of isEnabled, so only the disabled button
                    // reads "Pairing...".
                    Button(
                        onClick = {
                            pairWithDevice(
                            coroutineScope,
                            bluetoothManager,
                            context,
                            isPairing,
                            pairingDevice,
                            pairedPrinters,
                            discoveredPrinters,
                            device
                        ) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = isEnabled,
                        content = {
                            Text(
                                text = (if (getIsPairing(isPairing) && getPairingDevice(pairingDevice) == device) "Pairing..."
                                else "Pair"),
                                style = MaterialTheme.typography.bodySmall
                            )
                        })
                }
            }
        }
    }
}
