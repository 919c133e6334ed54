/*
 * Callable action that shows the last saved Claude result. The result text goes into the
 * test-result state, and a toast shows the prompt plus a short preview.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AIManager

/**
 * 마지막 저장된 Claude 결과를 표시하는 액션
 */
class ShowSavedClaudeResultAction(
    private val aiManager: AIManager,
    private val context: Context,
    private val claudeTestResultState: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        val lastResult = aiManager.getLastClaudeResult()
        if (lastResult != null) {
            claudeTestResultState.value = lastResult.first
            // The preview keeps the first 100 characters and always appends an ellipsis, even when
            // the text is shorter.
            Toast.makeText(
                context,
                "저장된 Claude 결과:\n프롬프트: ${lastResult.second}\n결과: ${lastResult.first.take(100)}...",
                Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(context, "저장된 Claude 결과가 없습니다", Toast.LENGTH_SHORT).show()
        }
    }
}
