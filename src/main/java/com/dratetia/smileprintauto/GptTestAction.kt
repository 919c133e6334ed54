/*
 * Runs an image-generation test on the selected bitmap when invoked, updating shared Compose state
 * as it goes. It sets the loading flag and a status string and asks AIManager for a multimodal
 * result. Success or failure is judged by whether the returned message contains a check mark. When
 * a bitmap comes back, it is shown, passed to saveTestImage with the shared preferences, and the
 * original and generated sizes are reported.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AIManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class GptTestAction(
    private val coroutineScope: CoroutineScope,
    private val aiManager: AIManager,
    private val context: Context,
    private val selectedImageBitmap: MutableState<Bitmap?>,
    private val isLoading: MutableState<Boolean>,
    private val connectionStatus: MutableState<String>,
    private val generatedImageBitmap: MutableState<Bitmap?>,
    private val sharedPrefs: SharedPreferences
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            selectedImageBitmap.value?.let { bitmap ->
                isLoading.value = true
                connectionStatus.value = "GPT-Image-1 멀티모달 테스트 중..."
                val testResult = aiManager.testGPTImage1Multimodal(bitmap)
                // The status here depends only on the message text, and the bitmap branch below
                // overwrites it with the generated size.
                connectionStatus.value = if (testResult.message.contains("✅"))
                    "GPT-Image-1 테스트 성공" else "GPT-Image-1 테스트 실패"
                testResult.bitmap?.let { generatedBitmap ->
                    val originalBitmap = selectedImageBitmap.value
                    generatedImageBitmap.value = generatedBitmap
                    saveTestImage(sharedPrefs, generatedBitmap)
                    val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
                    val message = """
                        ✅ 캐리커처 생성 완료! [$timestamp]
                        원본: ${originalBitmap?.width}x${originalBitmap?.height}
                        생성: ${generatedBitmap.width}x${generatedBitmap.height}
                        화면에 새 이미지가 표시됩니다.
                    """.trimIndent()
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                    connectionStatus.value = "GPT-Image-1 성공 (${generatedBitmap.width}x${generatedBitmap.height})"
                } ?: Toast.makeText(context, testResult.message, Toast.LENGTH_LONG).show()
                isLoading.value = false
            } ?: run {
                Toast.makeText(context, "먼저 이미지를 선택하세요", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
