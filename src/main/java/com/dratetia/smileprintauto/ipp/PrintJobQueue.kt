package com.dratetia.smileprintauto.ipp

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 인쇄 작업 큐
 *
 * Channel 기반 FIFO 큐로 인쇄 작업을 순차 처리한다.
 *
 * @param scope 코루틴 스코프
 * @param jobDelayMs 작업 간 딜레이 (ms) - 첫 번째 작업 이후부터 적용
 * @param handler 작업 처리 핸들러 (jobId를 받아 실제 인쇄 수행)
 */
class PrintJobQueue(
    scope: CoroutineScope,
    private val jobDelayMs: Long = 0L,
    private val handler: suspend (jobId: Int) -> Unit
) {
    companion object {
        private const val TAG = "PrintJobQueue"
    }

    private val channel = Channel<Int>(Channel.UNLIMITED)
    private val pendingJobs = AtomicInteger(0)
    @Volatile
    private var isShutdown = false
    private var isFirstJob = true

    init {
        scope.launch {
            Log.d(TAG, "워커 코루틴 시작")
            // The loop ends only after close() and once already queued jobs have been handled.
            for (jobId in channel) {
                try {
                    // 첫 번째 작업은 딜레이 없이 즉시 처리
                    if (!isFirstJob && jobDelayMs > 0) {
                        // With 500 ms, every job after the first waits 500 ms, even if the queue
                        // sat idle.
                        Log.d(TAG, "다음 작업 대기: ${jobDelayMs}ms")
                        delay(jobDelayMs)
                    }
                    // Only this worker coroutine touches isFirstJob.
                    isFirstJob = false

                    Log.d(TAG, "작업 처리 시작: jobId=$jobId, 대기=${pendingJobs.get()}")
                    handler(jobId)
                    Log.d(TAG, "작업 처리 완료: jobId=$jobId")
                } catch (e: Exception) {
                    Log.e(TAG, "작업 처리 실패: jobId=$jobId", e)
                } finally {
                    // This runs even when the handler throws, so queuedCount covers only jobs not
                    // yet finished.
                    pendingJobs.decrementAndGet()
                }
            }
            Log.d(TAG, "워커 코루틴 종료")
        }
    }

    /**
     * 작업을 큐에 추가 (FIFO)
     *
     * @param jobId 인쇄 작업 ID
     */
    fun enqueue(jobId: Int) {
        // A shutdown queue drops the job without counting it.
        if (isShutdown) {
            Log.w(TAG, "큐 종료 상태에서 enqueue 시도: jobId=$jobId")
            return
        }

        // The job is counted before it is sent, so the worker's decrement for it can never come
        // first.
        pendingJobs.incrementAndGet()
        val result = channel.trySend(jobId)
        Log.d(TAG, "enqueue: jobId=$jobId, 성공=${result.isSuccess}, 대기=${pendingJobs.get()}")
    }

    /**
     * 현재 대기 중인 작업 수
     */
    val queuedCount: Int
        get() = pendingJobs.get()

    /**
     * 큐 종료 (워커 코루틴 종료)
     */
    fun shutdown() {
        isShutdown = true
        channel.close()
    }
}
