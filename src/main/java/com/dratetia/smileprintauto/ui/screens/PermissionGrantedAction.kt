/*
 * Handles a granted camera permission by recording true in the view model; no toast is shown here.
 */
package com.dratetia.smileprintauto.ui.screens

import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel

// 권한 처리
internal class PermissionGrantedAction(
  private val viewModel: CameraViewModel,
): () -> Unit {
  override fun invoke() {
    viewModel.updateCameraPermission(true)
  }
}
