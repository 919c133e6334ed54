/*
 * Runs one AI caricature generation for a captured photo. It sets the view model's generating
 * flag, hands the work to the processing manager while logging progress, and then clears the flag.
 * Afterwards it compares the printer connection with its state at the start. The result is
 * returned unchanged, and the connection check only logs a warning.
 */
package com.dratetia.smileprintauto.ui.screens

import android.graphics.Bitmap
import android.util.Log
import com.dratetia.smileprintauto.ai.AIGenerationResult
import com.dratetia.smileprintauto.ai.AISettings
import com.dratetia.smileprintauto.printer.UnifiedPrinterManager
import com.dratetia.smileprintauto.ui.screens.manager.AIProcessingManager
import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel

suspend fun aiCaricatureGeneration(
    viewModel: CameraViewModel,
    tag: String,
    aiSettings: AISettings,
    aiProcessingManager: AIProcessingManager,
    capturedImage: Bitmap,
    unifiedPrinterManager: UnifiedPrinterManager?,
    connectionAtStart: Boolean
) : AIGenerationResult {
    // AI 캐리커처 생성 시작 (백그라운드)
    viewModel.setAIGenerating(true)
    Log.d(tag, "===== AI 캐리커처 생성 시작 (백그라운드) =====")
    Log.d(tag, "AI Settings - Enabled: ${aiSettings.enabled}")
    Log.d(tag, "AI Settings - Generation Model: ${aiSettings.generationModel}")
    Log.d(tag, "AI Settings - Prompt Mode: ${aiSettings.promptMode}")
    Log.d(tag, "AI Settings - SD Prompt Mode: ${aiSettings.sdPromptMode}")
    val aiGenerationResult = aiProcessingManager.generateAICaricature(
        capturedImage = capturedImage,
        onProgress = { progress ->
            Log.d(tag, "AI Progress: $progress")
        }
    )
    viewModel.setAIGenerating(false)

    // AI 생성 후 프린터 연결 상태 확인
    val connectionAfterAI = unifiedPrinterManager?.isConnected() ?: false
    Log.d(tag, "AI 생성 후 프린터 연결 상태: $connectionAfterAI")

    // Warns only when the printer was connected at the start and is not connected now. A null
    // manager counts as disconnected, so a true connectionAtStart with no manager always warns.
    if (connectionAtStart && !connectionAfterAI) {
        Log.w(tag, "경고: AI 생성 중 프린터 연결이 끊어짐!")
    }

    return aiGenerationResult
}
