/*
 * One button with two meanings: reconnects the printer when it is disconnected, otherwise opens
 * the password dialog.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import com.dratetia.smileprintauto.ui.screens.state.CameraScreenState
import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel

private class ReconnectOrPasswordAction(
    private val viewModel: CameraViewModel,
    private val context: Context,
    private val screenState: State<CameraScreenState>
) : () -> Unit {
    override fun invoke() {
        // State is read on each press, so the choice follows the latest printerConnected value;
        // false triggers a reconnect plus a toast saying a reconnection is being tried.
        if (!screenState.value.printerConnected) {
            viewModel.reconnectPrinter()
            Toast.makeText(context, "프린터 재연결 시도 중...", Toast.LENGTH_SHORT).show()
        } else {
            viewModel.showPasswordDialog()
        }
    }
}
