/*
 * Callable action that, on the given coroutine scope, turns the last saved Claude result into a
 * caricature bitmap through the AI manager. It raises the loading flag first and lowers it at the
 * end. Along the way it writes progress and outcome into the status state. On success it puts the
 * bitmap into the selected-image state and persists it with the supplied save function.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AIManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 저장된 Claude 결과로 캐리커처를 생성하는 액션
 */
class GenerateCaricatureAction(
    private val coroutineScope: CoroutineScope,
    private val aiManager: AIManager,
    private val context: Context,
    private val isLoadingState: MutableState<Boolean>,
    private val connectionStatusState: MutableState<String>,
    private val selectedImageBitmapState: MutableState<Bitmap?>,
    private val sharedPrefs: SharedPreferences,
    // ImagePrintScreen 안에서 테스트 이미지를 저장하는 함수
    private val saveTestImage: (SharedPreferences, Bitmap) -> Unit
) : () -> Unit {

    override fun invoke() {
        coroutineScope.launch {
            isLoadingState.value = true
            val lastResult = aiManager.getLastClaudeResult()
            // With no saved result, generation is skipped and only a toast asks the user to run
            // the Claude test first. The status text is left as it was.
            if (lastResult != null) {
                connectionStatusState.value = "GPT 캐리커처 생성 중..."
                val result = aiManager.generateCaricatureWithSavedClaudeResult()
                if (result != null) {
                    selectedImageBitmapState.value = result
                    saveTestImage(sharedPrefs, result)
                    // The toast quotes the second element of the saved pair, which the
                    // saved-result action labels as the prompt.
                    Toast.makeText(context, "GPT 캐리커처 생성 완료!\nClaude: ${lastResult.second}", Toast.LENGTH_LONG).show()
                    connectionStatusState.value = "GPT 캐리커처 생성 완료"
                } else {
                    Toast.makeText(context, "GPT 테스트 실패", Toast.LENGTH_SHORT).show()
                    connectionStatusState.value = "GPT 테스트 실패"
                }
            } else {
                Toast.makeText(context, "저장된 Claude 결과가 없습니다.\nClaude 테스트를 먼저 실행하세요.", Toast.LENGTH_LONG).show()
            }
            // Reached on the success, failure and skipped paths alike, so the loading flag is
            // always cleared once the block completes.
            isLoadingState.value = false
        }
    }
}
