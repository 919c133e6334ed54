package com.dratetia.smileprintauto.ui.screens.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

/**
 * 카메라 바인딩: 기존 바인딩을 모두 해제한 뒤 미리보기와 촬영을 선택한 카메라에 묶고,
 * 준비된 ImageCapture를 넘긴다.
 */
fun bindCameraUseCases(
    provider: ProcessCameraProvider,
    lifecycleOwner: LifecycleOwner,
    previewView: PreviewView,
    isFrontCamera: Boolean,
    onImageCaptureReady: (ImageCapture) -> Unit
) {
    val cameraSelector = if (isFrontCamera) {
        CameraSelector.DEFAULT_FRONT_CAMERA
    } else {
        CameraSelector.DEFAULT_BACK_CAMERA
    }
    val preview = Preview.Builder().build().also {
        it.setSurfaceProvider(previewView.surfaceProvider)
    }
    val capture = ImageCapture.Builder().build()
    provider.unbindAll()
    provider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, capture)
    onImageCaptureReady(capture)
}

/**
 * 사진 촬영: 회전 보정, 전면 카메라는 좌우 반전
 */
fun captureImage(
    capture: ImageCapture,
    context: Context,
    isFrontCamera: Boolean,
    onImageCaptured: (Bitmap) -> Unit,
    onError: () -> Unit
) {
    capture.takePicture(
        ContextCompat.getMainExecutor(context),
        object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val bitmap = image.toBitmap()
                val rotation = image.imageInfo.rotationDegrees
                image.close()
                val matrix = Matrix().apply {
                    postRotate(rotation.toFloat())
                    if (isFrontCamera) {
                        postScale(-1f, 1f)
                    }
                }
                onImageCaptured(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true))
            }

            override fun onError(exception: ImageCaptureException) {
                Log.e("CameraScreen", "사진 촬영 실패", exception)
                onError()
            }
        }
    )
}
