/*
 * Runs a Claude prompt test on the currently selected bitmap when invoked as a no-argument
 * function, writing the result into shared Compose state. It reads the selected image and
 * settings, raises the loading flag around the AIManager calls, stores the returned text in
 * claudeTestResult and reports the outcome with toasts.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AiTestAction(
    private val coroutineScope: CoroutineScope,
    private val selectedImageBitmap: MutableState<Bitmap?>,
    private val aiManager: AIManager,
    private val context: Context,
    private val isLoading: MutableState<Boolean>,
    private val aiSettings: MutableState<AISettings>,
    private val claudeTestResult: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            // With no selected bitmap, only a toast is shown and isLoading is left untouched.
            selectedImageBitmap.value?.let { bitmap ->
                isLoading.value = true
                val claudePrompt = aiManager.getNextClaudePrompt(aiSettings.value)
                if (claudePrompt != null) {
                    val result = aiManager.generatePromptWithClaude(bitmap, claudePrompt)
                    // A failed call overwrites any earlier result with an empty string instead of
                    // keeping it.
                    claudeTestResult.value = result ?: ""
                    if (result != null) {
                        // The toast shows at most the first 100 characters and always appends an
                        // ellipsis, even to shorter text.
                        Toast.makeText(context, "Claude 결과 저장됨:\n${result.take(100)}...",
                            Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(context, "Claude 테스트 실패", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, "Claude 프롬프트가 없습니다", Toast.LENGTH_SHORT).show()
                }
                isLoading.value = false
            } ?: run {
                Toast.makeText(context, "먼저 이미지를 선택하세요", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
