/*
 * Turns connection events from the USB manager into two Compose states: a status text for the user
 * and a flag that shows a connection attempt is running.
 */
package com.dratetia.smileprintauto.ui

import androidx.compose.runtime.MutableState

import com.dratetia.smileprintauto.printer.BixolonUSBManager

/**
 * BIXOLON 연결 상태 콜백 구현
 */
class BixolonConnectionCallback(
    private val bixolonConnectionStatus: MutableState<String>,
    private val isBixolonConnecting: MutableState<Boolean>
) : BixolonUSBManager.ConnectionCallback {
    /**
     * All three outcomes clear the connecting flag, so success, disconnect and failure each end
     * the in-progress state.
     */
    override fun onConnected() {
        bixolonConnectionStatus.value = "연결됨"
        isBixolonConnecting.value = false
    }

    override fun onDisconnected() {
        bixolonConnectionStatus.value = "연결 끊김"
        isBixolonConnecting.value = false
    }

    override fun onConnectionFailed(error: String) {
        // The error text is added after the prefix exactly as it arrives.
        bixolonConnectionStatus.value = "연결 실패: $error"
        isBixolonConnecting.value = false
    }
}
