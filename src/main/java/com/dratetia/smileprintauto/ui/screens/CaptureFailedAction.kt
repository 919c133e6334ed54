/*
 * Failure handler for a capture: tells the user the photo failed and ends the countdown.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.widget.Toast
import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel

internal class CaptureFailedAction(
    private val context: Context,
    private val viewModel: CameraViewModel
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(context, "사진 촬영 실패", Toast.LENGTH_SHORT).show()
        // Runs after the toast, since no image reached the view model on this path.
        viewModel.stopCountdown()
    }
}
