/*
 * Cleanup result for a Compose DisposableEffect that shuts down the camera executor when the
 * effect leaves composition.
 */
package com.dratetia.smileprintauto.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

private class ExecutorShutdownDisposable(
    private val cameraExecutor: ExecutorService
) : DisposableEffectResult {
    override fun dispose() {
        // shutdown lets already queued tasks finish but rejects new ones.
        cameraExecutor.shutdown()
    }
}
