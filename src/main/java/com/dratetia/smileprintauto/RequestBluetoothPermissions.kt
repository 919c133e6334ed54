/*
 * Starts the permission request through the activity result launcher, using the permission array
 * the Bluetooth manager reports as required; the grant map arrives in the launcher's own result
 * callback.
 */
package com.dratetia.smileprintauto

import androidx.activity.compose.ManagedActivityResultLauncher

import com.dratetia.smileprintauto.printer.BluetoothPrinterManager

class RequestBluetoothPermissions(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val bluetoothManager: BluetoothPrinterManager
) : Function0<Unit> {

    override fun invoke() {
        permissionLauncher.launch(bluetoothManager.getRequiredPermissions())
    }

}
