/*
 * Binds the camera once a preview view exists. When invoked with the PreviewView, it stores the
 * view in shared state. It then waits on the provider future on the main thread, records the
 * resolved provider, and binds use cases for the lens chosen in the screen state. The ImageCapture
 * that comes out of binding goes to ImageCaptureReceiver, and the stored provider and view are
 * what CameraToggler reads to rebind.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.dratetia.smileprintauto.ui.screens.camera.bindCameraUseCases
import com.dratetia.smileprintauto.ui.screens.state.CameraScreenState
import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel

// 카메라 프로바이더 준비 완료 처리 - viewModel.imageCapture 사용
internal class CameraProviderBinder(
  private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
  private val context: Context,
  private val previewView: MutableState<PreviewView?>,
  private val lifecycleOwner: LifecycleOwner,
  private val cameraProvider: MutableState<ProcessCameraProvider?>,
  private val screenState: State<CameraScreenState>,
  private val viewModel: CameraViewModel,
  private val imageCapture: MutableState<ImageCapture?>
) : (PreviewView) -> Unit {
  override fun invoke(view: PreviewView) {
    // Stored before the provider is ready, so a later toggle can rebind onto this same view.
    previewView.value = view
    cameraProviderFuture.addListener(
        {
          try {
            // get() does not wait here because the listener runs only after the future completes;
            // a failed future throws and lands in the catch.
            val provider = cameraProviderFuture.get()
            cameraProvider.value = provider
            // The lens is read from screenState when the future completes, not when invoke was
            // called.
            bindCameraUseCases(
                provider = provider,
                lifecycleOwner = lifecycleOwner,
                previewView = view,
                isFrontCamera = screenState.value.isFrontCamera,
                onImageCaptureReady = ImageCaptureReceiver(viewModel, imageCapture),
            )
          } catch (e: Exception) {
            // Failures are only logged; if get() failed, cameraProvider stays null and
            // CaptureStarter keeps reporting the camera as not ready.
            Log.e("CameraProviderBinder", "Camera binding failed", e)
          }
        },
        ContextCompat.getMainExecutor(context),
    )
  }
}
