package com.dratetia.smileprintauto

import android.bluetooth.BluetoothDevice

import androidx.compose.runtime.MutableState

/**
 * Adds a found device to the discovered list, skipping devices already in it.
 */
internal class StartDiscoveryDeviceLambda(
    private val discoveredPrinters: MutableState<List<BluetoothDevice>>
) : Function1<BluetoothDevice, Unit> {
    override fun invoke(device: BluetoothDevice) {
        // Devices are matched with equals, so a device reported several times during discovery is
        // listed only once.
        if (!getDiscoveredPrinters(discoveredPrinters).contains(device)) {
            setDiscoveredPrinters(discoveredPrinters, getDiscoveredPrinters(discoveredPrinters) + device)
        }
    }
}
