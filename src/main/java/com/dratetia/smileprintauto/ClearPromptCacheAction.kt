/*
 * Callable action that tells the AI manager to clear its prompt cache, then shows a short toast
 * confirming the clear.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.widget.Toast
import com.dratetia.smileprintauto.ai.AIManager

/**
 * 프롬프트 캐시 삭제 액션
 */
class ClearPromptCacheAction(
    private val aiManager: AIManager,
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        aiManager.clearPromptCache()
        Toast.makeText(context, "프롬프트 캐시 삭제 완료", Toast.LENGTH_SHORT).show()
    }
}
