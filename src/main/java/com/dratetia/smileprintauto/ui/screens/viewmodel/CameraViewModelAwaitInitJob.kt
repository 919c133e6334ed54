/*
 * Suspends the caller until the given initialization job finishes, without cancelling it.
 */
package com.dratetia.smileprintauto.ui.screens.viewmodel

import kotlinx.coroutines.Job

internal suspend fun CameraViewModel.awaitInitJob(initJob: Job) {
    initJob.join()
}
