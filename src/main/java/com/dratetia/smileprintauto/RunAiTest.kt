/*
 * Decodes an image from a content URI, sends it to the AI caricature generator, and reports the
 * outcome through toasts and the shared Compose states. isLoading is set before decoding and
 * cleared on both the normal path and the exception path. connectionStatus gets progress text from
 * the generator's callback and then a final status for each result type. Only a successful result
 * replaces selectedImageBitmap and is saved with saveTestImage.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dratetia.smileprintauto.ai.AIGenerationResult
import com.dratetia.smileprintauto.ai.AIManager

/**
 * AI 테스트 실행
 */
suspend fun runAiTest(
    context: Context,
    uri: Uri,
    aiManager: AIManager,
    isLoading: MutableState<Boolean>,
    connectionStatus: MutableState<String>,
    selectedImageBitmap: MutableState<Bitmap?>,
    sharedPrefs: SharedPreferences
) {
    try {
        isLoading.value = true

        // On API 28 and above ImageDecoder is used, and it can return a HARDWARE-config bitmap.
        // Older versions use the deprecated MediaStore getBitmap call.
        val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source)
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
        }

        // HARDWARE Bitmap을 SOFTWARE로 변환
        val softwareBitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bitmap.config == Bitmap.Config.HARDWARE) {
            // Bitmap.Config.HARDWARE only exists from API 26, which is why the version check comes
            // first. When copy returns null, the original bitmap is passed on unchanged.
            bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: bitmap
        } else bitmap

        // Suspends until generation finishes. Each status string the generator reports is written
        // to connectionStatus as it arrives, and the branches below then overwrite it with a final
        // status.
        val result = aiManager.generateAICaricature(softwareBitmap) { connectionStatus.value = it }

        // Each result branch shows a toast and sets connectionStatus. Only the Success branch
        // changes the displayed image or saves anything.
        when (result) {
            is AIGenerationResult.Success -> {
                selectedImageBitmap.value = result.generatedBitmap
                saveTestImage(sharedPrefs, result.generatedBitmap)
                Toast.makeText(context, "AI 캐리커처 생성 완료!\nClaude: ${result.claudePromptName}\nGPT: ${result.gptPromptName}", Toast.LENGTH_LONG).show()
                connectionStatus.value = "AI 캐리커처 생성 완료"
            }
            is AIGenerationResult.DailyLimitExceeded -> {
                Toast.makeText(context, "일일 사용 제한 초과 (${result.currentUsage}/${result.dailyLimit})", Toast.LENGTH_LONG).show()
                connectionStatus.value = "일일 사용 제한 초과"
            }
            is AIGenerationResult.Error -> {
                Toast.makeText(context, "AI 생성 실패: ${result.message}", Toast.LENGTH_LONG).show()
                connectionStatus.value = result.message
            }
            AIGenerationResult.Disabled -> {
                Toast.makeText(context, "AI 기능이 비활성화되어 있습니다", Toast.LENGTH_SHORT).show()
                connectionStatus.value = "AI 기능 비활성화"
            }
        }

        // This line is not in a finally block, so the catch below clears the loading flag again
        // for the exception path.
        isLoading.value = false
    } catch (e: Exception) {
        // This catches exceptions from opening or decoding the URI and from generation. The image
        // and the saved data are left as they were.
        Log.e("AdminActivity", "AI test error", e)
        Toast.makeText(context, "AI 테스트 중 오류: ${e.message}", Toast.LENGTH_SHORT).show()
        isLoading.value = false
    }
}
