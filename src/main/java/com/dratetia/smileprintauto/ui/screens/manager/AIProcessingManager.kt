package com.dratetia.smileprintauto.ui.screens.manager

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.dratetia.smileprintauto.ai.AIGenerationResult
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * AI 생성 대기열: 한 번에 하나의 AI 생성만 실행하고, 기다리는 요청에는 대기 순번을 알려준다
 * (0 = 다음 차례).
 */
class AIProcessingManager(context: Context) {

    companion object {
        private const val TAG = "AIProcessingManager"
        // One queue for the whole app, so two screens never generate at the same time.
        private val queueLock = Mutex()
        private val inQueue = AtomicInteger(0)
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    private val aiManager = AIManager(context.applicationContext)

    suspend fun generateAICaricature(
        capturedImage: Bitmap,
        onProgress: (String) -> Unit
    ): AIGenerationResult = aiManager.generateAICaricature(capturedImage, onProgress)

    fun generateAIWithQueue(
        bitmap: Bitmap,
        aiSettings: AISettings,
        onQueueWaiting: (Int) -> Unit,
        onQueueReady: () -> Unit,
        onSuccess: (AIGenerationResult) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        val ahead = inQueue.getAndIncrement()
        if (ahead > 0) onQueueWaiting(ahead - 1)
        Log.d(TAG, "AI 요청 대기열 등록 - 앞선 요청: $ahead, 모델: ${aiSettings.generationModel}")
        scope.launch {
            try {
                val result = queueLock.withLock {
                    onQueueReady()
                    generateAICaricature(bitmap) { Log.d(TAG, "AI Progress: $it") }
                }
                onSuccess(result)
            } catch (e: Exception) {
                Log.e(TAG, "AI 생성 실패", e)
                onFailure(e)
            } finally {
                inQueue.decrementAndGet()
            }
        }
    }
}
