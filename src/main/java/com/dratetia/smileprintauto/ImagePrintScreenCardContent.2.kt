/*
 * Builds the body of a Compose card that describes the image settings for the OpenAI model type
 * chosen in the current AISettings, and lets the user switch a fast mode for one of those models.
 * ImagePrintCardBody returns a ColumnScope lambda, so the caller must invoke it inside a
 * column-based slot such as a Card's content. The lambda reads aiSettings.value while composing,
 * so assigning a new value to that state redraws the text. The checkbox passes its changes to
 * ImagePrintScreenCheckedChange, which writes a modified copy back to the same MutableState and
 * then hands it to AIManager.saveAISettings.
 */
package com.dratetia.smileprintauto

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings
import com.dratetia.smileprintauto.ai.OpenAIModelType

/**
 * The function emits no UI itself; it returns a lambda that captures both parameters, and only
 * that lambda is composable, so nothing is drawn until the caller runs it in a ColumnScope.
 */
internal fun ImagePrintCardBody(
    aiSettings: MutableState<AISettings>,
    aiManager: AIManager
): @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(8.dp)) {
        // Branches only on openAiModelType; any other model type falls to the empty else branch
        // and leaves just the padded, empty column.
        when (aiSettings.value.openAiModelType) {
            // This branch is read-only: the quality, response format and sizes are fixed strings,
            // not values read from aiSettings, so changing the settings elsewhere does not change
            // them.
            OpenAIModelType.DALLE_3 -> {
                Text(
                    text = "DALL-E 3 설정",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = "• 품질: Standard",
                    fontSize = 10.sp,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = "• 응답 형식: Base64 JSON",
                    fontSize = 10.sp,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = "• 크기: 1024x1024, 1024x1792, 1792x1024",
                    fontSize = 10.sp,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            OpenAIModelType.GPT_IMAGE_1 -> {
                Text(
                    text = "GPT-Image-1 멀티모달 설정",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )

                // GPT-Fast 모드 활성화
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The checked value comes from the state, so the box changes only after the
                    // handler writes the new value; a new handler object is created on each
                    // recomposition.
                    Checkbox(
                        checked = aiSettings.value.gptFastMode,
                        onCheckedChange = ImagePrintScreenCheckedChange(aiManager, aiSettings),
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Column {
                        Text(
                            text = "GPT-Fast 모드 활성화",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            text = "품질 낮춤, 속도 최적화",
                            fontSize = 9.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // Fast mode chooses between a tinted card and three lines that describe
                // high-quality PNG output sent with the original image; toggling the checkbox
                // swaps these on the next recomposition.
                if (aiSettings.value.gptFastMode) {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer.copy(
                                alpha = 0.3f
                            )
                        )
                    ) {

                    }
                } else {
                    Text(
                        text = "✨ 원본 이미지를 함께 전송하여 더 정확한 캐리커처 생성",
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = "• 품질: High (고품질)",
                        fontSize = 10.sp,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = "• 출력 형식: PNG (투명 배경 지원)",
                        fontSize = 10.sp,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Sits outside the if/else, so this multimodal line appears in both fast and
                // normal mode, below whichever block was chosen.
                Text(
                    text = "• 네이티브 멀티모달: 이미지 + 텍스트 입력",
                    fontSize = 10.sp,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            else -> {}
        }
    }
}

/** GPT-Fast 체크박스: gptFastMode만 바꾸고 바로 저장 */
private class ImagePrintScreenCheckedChange(
    private val aiManager: AIManager,
    private val aiSettingsState: MutableState<AISettings>
) : (Boolean) -> Unit {
    /**
     * The state is written before saving so that saveAISettings receives the new value; copy
     * changes only gptFastMode and keeps every other field. For example, with gptFastMode false,
     * checking the box assigns a copy with true and then saves that copy.
     */
    override fun invoke(checked: Boolean) {
        aiSettingsState.value = aiSettingsState.value.copy(gptFastMode = checked)
        aiManager.saveAISettings(aiSettingsState.value)
    }
}
