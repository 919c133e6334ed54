/*
 * Saves the shared AI settings as they stand at call time, then shows a short confirmation toast.
 */
package com.dratetia.smileprintauto

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings

internal class SavePromptAction(
    private val aiManager: AIManager,
    private val context: Context,
    private val aiSettingsState: MutableState<AISettings>
) : () -> Unit {

    /**
     * This saves the whole AISettings object, not only the prompt fields.
     */
    override fun invoke() {
        // 설정 저장하기
        aiManager.saveAISettings(aiSettingsState.value)

        android.widget.Toast.makeText(context, "프롬프트가 저장되었습니다", android.widget.Toast.LENGTH_SHORT).show()
    }
}
