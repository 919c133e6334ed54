/*
 * Callable action that opens the prompt list dialog. If the manager holds no Claude prompts, it
 * first tries to load templates with the argument false; the server-load action passes true
 * instead.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AIManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 프롬프트 리스트 로드 액션
 */
class LoadPromptListAction(
    private val coroutineScope: CoroutineScope,
    private val aiManager: AIManager,
    private val context: Context,
    private val showPromptListDialogState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        coroutineScope.launch {
            if (aiManager.getAllClaudePrompts().isEmpty()) {
                val result = aiManager.loadPromptTemplates(false)
                if (!result) {
                    Toast.makeText(context, "프롬프트가 없습니다. 서버에서 받기를 눌러주세요.", Toast.LENGTH_SHORT).show()
                }
            }
            // The dialog opens even when loading failed, so it can appear empty right after the
            // hint toast.
            showPromptListDialogState.value = true
        }
    }
}
