/*
 * Takes the ImageCapture produced by camera binding and records it in two places: the Compose
 * state checked by CaptureStarter, and the view model.
 */
package com.dratetia.smileprintauto.ui.screens

import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel

// ImageCapture 준비 완료 시 상태에 저장
internal class ImageCaptureReceiver(
  private val viewModel: CameraViewModel,
  private val imageCapture: MutableState<ImageCapture?>
) : (ImageCapture) -> Unit {
  override fun invoke(capture: ImageCapture) {
    imageCapture.value = capture
    // ViewModel에도 설정
    viewModel.setImageCapture(capture)
  }
}
