/*
 * Stops the camera executor when its DisposableEffect is disposed; tasks already queued still run.
 */
package com.dratetia.smileprintauto.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

internal class CameraExecutorDisposable(
    private val cameraExecutor: ExecutorService
) : DisposableEffectResult {
    override fun dispose() {
        cameraExecutor.shutdown()
    }
}
