/*
 * Schedules WorkManager runs of PrintSyncWorker as a one-off run and an hourly periodic run,
 * cancels them, and reports the one-off run's state. Both requests need a network connection, and
 * each is kept under its own unique name. The object holds no state beyond these name constants.
 * getSyncStatus reads only the one-off unique work, so the periodic job's state is never reported.
 */
package com.dratetia.smileprintauto.print

import android.content.Context
import android.util.Log
import androidx.lifecycle.Observer
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * WorkManager를 사용하여 출력 데이터 동기화를 스케줄링하는 클래스
 */
object PrintSyncScheduler {
    
    private const val TAG = "PrintSyncScheduler"
    private const val SYNC_WORK_NAME = "device_print_sync"
    private const val PERIODIC_SYNC_NAME = "device_print_periodic_sync"
    
    /**
     * 즉시 동기화 작업 스케줄
     */
    fun scheduleSync(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        
        // Exponential backoff from 15 minutes: if the worker asks for a retry, the delay roughly
        // doubles each time, about 15, then 30, then 60 minutes.
        val syncRequest = OneTimeWorkRequestBuilder<PrintSyncWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                15, TimeUnit.MINUTES
            )
            .addTag("print_sync")
            .build()
        
        // REPLACE cancels any pending or running one-off sync and enqueues this one, so repeated
        // calls still leave a single run.
        WorkManager.getInstance(context).enqueueUniqueWork(
            SYNC_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            syncRequest
        )
        
        Log.d(TAG, "Sync work scheduled")
    }
    
    /**
     * 주기적 동기화 설정 (1시간마다)
     */
    fun setupPeriodicSync(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .build()
        
        // The 15-minute flex lets each run start only in the last quarter of its hour window,
        // about 45 to 60 minutes in.
        val periodicSyncRequest = PeriodicWorkRequestBuilder<PrintSyncWorker>(
            1, TimeUnit.HOURS, // 1시간마다 실행
            15, TimeUnit.MINUTES // 15분 유연성
        )
            .setConstraints(constraints)
            .addTag("periodic_print_sync")
            .build()
        
        // KEEP means repeat calls do not restart the schedule, and new constraints do not apply
        // until this work is cancelled.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_SYNC_NAME,
            ExistingPeriodicWorkPolicy.KEEP, // 기존 작업 유지
            periodicSyncRequest
        )
        
        Log.d(TAG, "Periodic sync setup completed")
    }
    
    /**
     * 모든 동기화 작업 취소
     */
    fun cancelAllSync(context: Context) {
        WorkManager.getInstance(context).apply {
            cancelUniqueWork(SYNC_WORK_NAME)
            cancelUniqueWork(PERIODIC_SYNC_NAME)
            // Tag cancellation also removes tagged requests that were enqueued outside these
            // unique names.
            cancelAllWorkByTag("print_sync")
            cancelAllWorkByTag("periodic_print_sync")
        }
        
        Log.d(TAG, "All sync work cancelled")
    }
    
    /**
     * 동기화 작업 상태 확인
     */
    fun getSyncStatus(context: Context, callback: (SyncStatus) -> Unit) {
        val workManager = WorkManager.getInstance(context)
        
        // The observer removes itself after the first delivery, so the callback runs once per call.
        val liveData = workManager.getWorkInfosForUniqueWorkLiveData(SYNC_WORK_NAME)
        // observeForever must be called on the main thread, so callers of getSyncStatus are bound
        // to it.
        liveData.observeForever(object : Observer<List<WorkInfo>?> {
            override fun onChanged(workInfos: List<WorkInfo>?) {
                liveData.removeObserver(this)
                if (workInfos.isNullOrEmpty()) {
                    callback(SyncStatus.IDLE)
                } else {
                    // Only the first entry is read; with REPLACE the name normally maps to one
                    // request.
                    val workInfo = workInfos[0]
                    val status = when (workInfo.state) {
                        WorkInfo.State.RUNNING -> SyncStatus.SYNCING
                        WorkInfo.State.SUCCEEDED -> SyncStatus.SUCCESS
                        WorkInfo.State.FAILED -> SyncStatus.FAILED
                        WorkInfo.State.CANCELLED -> SyncStatus.CANCELLED
                        WorkInfo.State.BLOCKED -> SyncStatus.BLOCKED
                        else -> SyncStatus.PENDING
                    }
                    callback(status)
                }
            }
        })
    }
    
    /**
     * 동기화 작업 상태
     */
    enum class SyncStatus {
        /**
         * Reported when no work exists under the one-off name, for example before the first
         * scheduleSync call.
         */
        IDLE,
        PENDING,
        SYNCING,
        SUCCESS,
        FAILED,
        BLOCKED,
        CANCELLED
    }
}
