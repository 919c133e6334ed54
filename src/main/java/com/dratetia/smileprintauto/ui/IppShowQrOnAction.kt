/*
 * Zero-argument callback that shows the QR dialog by setting shared showQrDialog to true.
 */
package com.dratetia.smileprintauto.ui

import androidx.compose.runtime.MutableState

class IppShowQrOnAction(private val showQrDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showQrDialog.value = true
    }
}
