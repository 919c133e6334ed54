/*
 * Runs one AI caricature request on the captured photo, keeping isAIGenerating raised while it
 * runs, and returns the manager's result unchanged.
 */
package com.dratetia.smileprintauto.ui.screens

import android.graphics.Bitmap
import android.util.Log

import androidx.compose.runtime.MutableState

import com.dratetia.smileprintauto.ai.AIGenerationResult
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings

suspend fun generateAiCaricature(
    tag: String,
    aiManager: AIManager,
    isAIGenerating: MutableState<Boolean>,
    aiSettings: MutableState<AISettings>,
    capturedImage: MutableState<Bitmap?>
): AIGenerationResult {
    isAIGenerating.value = true
    Log.d(tag, "===== AI 캐리커처 생성 시작 (백그라운드) =====")
    Log.d(tag, "AI Settings - Enabled: ${aiSettings.value.enabled}")
    Log.d(tag, "AI Settings - Generation Model: ${aiSettings.value.generationModel}")
    Log.d(tag, "AI Settings - Prompt Mode: ${aiSettings.value.promptMode}")
    Log.d(tag, "AI Settings - SD Prompt Mode: ${aiSettings.value.sdPromptMode}")

    // Requires capturedImage to hold a photo; a null value throws here, before generation starts.
    val image = capturedImage.value!!
    // Progress callbacks are only logged; the status text does not reach the UI.
    val aiResult = aiManager.generateAICaricature(image) { status ->
        Log.d(tag, "AI Progress: $status")
    }

    isAIGenerating.value = false
    return aiResult
}
