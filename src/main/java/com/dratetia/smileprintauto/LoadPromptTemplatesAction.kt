/*
 * Callable action that loads prompt templates with the argument true on the coroutine scope. It
 * stores the boolean outcome in the loaded-state flag and toasts success or failure.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AIManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 프롬프트 템플릿 로드 액션
 */
class LoadPromptTemplatesAction(
    private val coroutineScope: CoroutineScope,
    private val aiManager: AIManager,
    private val context: Context,
    private val promptsLoadedState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        coroutineScope.launch {
            val result = aiManager.loadPromptTemplates(true)
            promptsLoadedState.value = result
            // The message is chosen from the state just written, so it always matches the result
            // of this load.
            Toast.makeText(
                context,
                if (promptsLoadedState.value) "서버에서 프롬프트 로드 완료" else "프롬프트 로드 실패",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
