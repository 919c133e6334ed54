/*
 * WorkManager coroutine job that builds a PrintSyncManager with the application context and
 * reports success unless that throws.
 */
package com.dratetia.smileprintauto.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PrintSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            // No method is called on the instance, so success depends only on construction not
            // throwing.
            PrintSyncManager(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Log.e("PrintSyncWorker", "Sync failed", e)
            // runAttemptCount starts at 0, so failures on runs 0, 1 and 2 ask for a retry and a
            // fourth failure ends with failure.
            if (runAttemptCount < 3) {
                Result.retry()
            } else {
                Result.failure()
            }
        }
    }
}
