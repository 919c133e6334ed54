/*
 * Switches between the front and back cameras. It rebinds the use cases on the stored provider and
 * preview view with the opposite lens, then has the view model flip its state.
 */
package com.dratetia.smileprintauto.ui.screens

import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.dratetia.smileprintauto.ui.screens.camera.bindCameraUseCases
import com.dratetia.smileprintauto.ui.screens.state.CameraScreenState
import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel

// 카메라 변경 처리
internal class CameraToggler(
  private val cameraProvider: MutableState<ProcessCameraProvider?>,
  private val previewView: MutableState<PreviewView?>,
  private val lifecycleOwner: LifecycleOwner,
  private val viewModel: CameraViewModel,
  private val screenState: State<CameraScreenState>,
  private val imageCapture: MutableState<ImageCapture?>
) : () -> Unit {
  override fun invoke() {
    // Does nothing until CameraProviderBinder has stored both the provider and the view.
    val provider = cameraProvider.value ?: return
    val preview = previewView.value ?: return
    // Derived from the old state because the view model flips only afterwards; for example,
    // isFrontCamera true binds the back lens (false).
    val newFrontState = !screenState.value.isFrontCamera
    bindCameraUseCases(
      provider = provider,
      lifecycleOwner = lifecycleOwner,
      previewView = preview,
      isFrontCamera = newFrontState,
      onImageCaptureReady =
        ImageCaptureReceiver(
          viewModel = viewModel,
          imageCapture = imageCapture
        ),
    )
    // If bindCameraUseCases throws, this call is skipped and the state keeps the old lens.
    viewModel.toggleCamera()
  }
}
