/*
 * Handles a refused camera permission by marking it false in the view model and telling the user,
 * with a short toast, that the permission is required.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.widget.Toast
import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel

internal class PermissionDeniedAction(
  private val viewModel: CameraViewModel,
  private val context: Context,
) : () -> Unit {
  override fun invoke() {
    viewModel.updateCameraPermission(false)
    Toast.makeText(context, "카메라 권한이 필요합니다", Toast.LENGTH_SHORT).show()
  }
}
