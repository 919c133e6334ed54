/*
 * Zero-argument callback that hides the QR dialog by setting shared showQrDialog to false.
 */
package com.dratetia.smileprintauto.ui

import androidx.compose.runtime.MutableState

class IppShowQrOffAction(private val showQrDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showQrDialog.value = false
    }
}
