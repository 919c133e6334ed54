/*
 * Tries an automatic connection to the printer at the stored address, passing a callback that
 * records the reported device in the view model and then shows a short toast naming it.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.widget.Toast
import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel
import com.dratetia.smileprintauto.utils.autoConnectToPrinter

internal suspend fun autoConnectPrinter(
    context: Context,
    lastPrinterAddress: String,
    viewModel: CameraViewModel
) {
    autoConnectToPrinter(context, lastPrinterAddress) { autoConnectedDevice ->
        viewModel.updateConnectedPrinter(autoConnectedDevice)
        // The device is nullable; if null, the string template prints the text null where the name
        // would be.
        Toast.makeText(
            context,
            "블루투스 프린터 자동 연결: ${autoConnectedDevice?.name}",
            Toast.LENGTH_SHORT
        ).show()
    }
}
