/*
 * Suspend wrapper that asks the view model to stop printing.
 */
package com.dratetia.smileprintauto.ui.screens

import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel

// 정지 처리
internal suspend fun stopPrintingOn(viewModel: CameraViewModel) {
  viewModel.stopPrinting()
}
