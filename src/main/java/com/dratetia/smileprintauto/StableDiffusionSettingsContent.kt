/*
 * Renders a Stable Diffusion settings card in Jetpack Compose and keeps each choice in two places:
 * the shared aiSettings state that drives what the card shows, and the AIManager setters that
 * receive the same values. The caller supplies all state as MutableState objects, so writes here
 * reach other composables that hold the same references, such as the API key dialog flags and the
 * image preview. Buttons and text fields change aiSettings at once. Sliders push to aiManager only
 * when a drag ends, and prompt text reaches it only through the save button. A connection test
 * runs in the supplied coroutine scope and reports back through connectionStatus, isSDTesting and
 * selectedImageBitmap.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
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
import com.dratetia.smileprintauto.ai.SDGenerationMode
import com.dratetia.smileprintauto.ai.SDPromptMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StableDiffusionSettingsContent(private val apiKeyType: MutableState<String>,
                               private val apiKeyInput: MutableState<String>,
                               private val showAPIKeyDialog: MutableState<Boolean>,
                               private val aiSettings: MutableState<AISettings>,
                               private val aiManager: AIManager,
                               private val context: Context,
                               private val coroutineScope: CoroutineScope,
                               private val isSDTesting: MutableState<Boolean>,
                               private val connectionStatus: MutableState<String>,
                               private val selectedImageBitmap: MutableState<Bitmap?>,
                               private val sharedPrefs: SharedPreferences
) {
	// Puts the prompts aiManager has saved into the fields, leaving the rest of aiSettings as it is
	private fun showSavedPrompts() {
		// Reads the whole stored settings object, but only its two prompt fields are used below.
		val saved = aiManager.loadAISettings()
		// copy merges just the two prompts into the current value, so unsaved edits to mode,
		// model, strength or guidance stay on screen. Assigning a new object is what makes Compose
		// recompose the text fields.
		aiSettings.value = aiSettings.value.copy(
			sdFixedPrompt = saved.sdFixedPrompt,
			sdNegativePrompt = saved.sdNegativePrompt
		)
	}

	// Content of the Stable Diffusion settings card
	@Composable
	operator fun invoke(cardScope: ColumnScope) {
		Column(
			modifier = Modifier.padding(8.dp)
		) {
			Text(
				text = "Stable Diffusion 설정",
				style = MaterialTheme.typography.bodySmall,
				fontWeight = FontWeight.Bold
			)

			Row(
				modifier = Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.SpaceBetween,
				verticalAlignment = Alignment.CenterVertically
			) {
				Text(
					text = "API Key",
					style = MaterialTheme.typography.bodySmall
				)
				// Opens the shared API key dialog through flags alone: apiKeyType "SD" marks which
				// key is being entered, and the input is cleared so the dialog starts empty
				// instead of showing text from an earlier entry.
				Button(
					onClick = {
						apiKeyType.value = "SD"
						apiKeyInput.value = ""
						showAPIKeyDialog.value = true
					},
					modifier = Modifier.height(36.dp)
				) {
					// The label depends only on whether the stored key string is empty: "설정" for
					// an empty key and "변경" once any text is stored.
					Text(if (aiSettings.value.stableDiffusionApiKey.isEmpty()) "설정" else "변경")
				}
			}

			// 생성 모드 선택
			Text(
				text = "생성 모드",
				modifier = Modifier.padding(top = 8.dp),
				style = MaterialTheme.typography.bodySmall
			)
			Row(
				modifier = Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.SpaceEvenly,
				verticalAlignment = Alignment.Top
			) {
				// Picking text-to-image also forces the model to toonyou and the prompt source to
				// NONE, in both aiManager and aiSettings. One click therefore moves the highlight
				// in the model rows and in the prompt source row as well.
				OutlinedButton(
					onClick = {
						aiManager.setSDModel("toonyou")
						aiManager.setSDPromptMode(SDPromptMode.NONE)
						aiSettings.value = aiSettings.value.copy(
							sdGenerationMode = SDGenerationMode.TEXT2IMG,
							sdModelId = "toonyou",
							sdPromptMode = SDPromptMode.NONE
						)
					},
					modifier = Modifier
						.weight(1f)
						.padding(horizontal = 2.dp),
					colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
						containerColor = if (aiSettings.value.sdGenerationMode == SDGenerationMode.TEXT2IMG)
							MaterialTheme.colorScheme.primaryContainer else androidx.compose.ui.graphics.Color.Transparent
					)
				) {
					Text("Text to Image", style = MaterialTheme.typography.bodySmall)
				}
				// Image-to-image switches to the 3d-cartoon-style model and the CAMERA_CAPTURE
				// prompt mode. No prompt source button matches CAMERA_CAPTURE, so none of those
				// three is highlighted until the user picks one.
				OutlinedButton(
					onClick = {
						aiManager.setSDModel("3d-cartoon-style")
						aiManager.setSDPromptMode(SDPromptMode.CAMERA_CAPTURE)
						aiSettings.value = aiSettings.value.copy(
							sdGenerationMode = SDGenerationMode.IMG2IMG,
							sdModelId = "3d-cartoon-style",
							sdPromptMode = SDPromptMode.CAMERA_CAPTURE
						)
					},
					modifier = Modifier
						.weight(1f)
						.padding(horizontal = 2.dp),
					colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
						containerColor = if (aiSettings.value.sdGenerationMode == SDGenerationMode.IMG2IMG)
							MaterialTheme.colorScheme.primaryContainer else androidx.compose.ui.graphics.Color.Transparent
					)
				) {
					Text("Image to Image", style = MaterialTheme.typography.bodySmall)
				}
			}

			// 프롬프트 생성 방식 선택
			Text(
				text = "프롬프트 소스",
				modifier = Modifier.padding(top = 8.dp),
				style = MaterialTheme.typography.bodySmall
			)
			Row(
				modifier = Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.SpaceEvenly,
				verticalAlignment = Alignment.Top
			) {
				// Each prompt source button writes the same mode to aiManager and to aiSettings.
				// The highlight is driven by aiSettings, so it follows whichever write came last,
				// including writes from the generation mode buttons.
				OutlinedButton(
					onClick = {
						aiManager.setSDPromptMode(SDPromptMode.USE_CLAUDE)
						aiSettings.value = aiSettings.value.copy(
							sdPromptMode = SDPromptMode.USE_CLAUDE
						)
					},
					modifier = Modifier
						.weight(1f)
						.padding(horizontal = 2.dp),
					colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
						containerColor = if (aiSettings.value.sdPromptMode == SDPromptMode.USE_CLAUDE)
							MaterialTheme.colorScheme.primaryContainer else androidx.compose.ui.graphics.Color.Transparent
					)
				) {
					Text("Claude 자동",
						style = MaterialTheme.typography.bodySmall)
				}
				OutlinedButton(
					onClick = {
						aiManager.setSDPromptMode(SDPromptMode.USE_FIXED)
						aiSettings.value = aiSettings.value.copy(
							sdPromptMode = SDPromptMode.USE_FIXED
						)
					},
					modifier = Modifier
						.weight(1f)
						.padding(horizontal = 2.dp),
					colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
						containerColor = if (aiSettings.value.sdPromptMode == SDPromptMode.USE_FIXED)
							MaterialTheme.colorScheme.primaryContainer else androidx.compose.ui.graphics.Color.Transparent
					)
				) {
					Text(
						text = "고정",
					style = MaterialTheme.typography.bodySmall)
				}
				OutlinedButton(
					onClick = {
						aiManager.setSDPromptMode(SDPromptMode.NONE)
						aiSettings.value = aiSettings.value.copy(
							sdPromptMode = SDPromptMode.NONE
						)
					},
					modifier = Modifier
						.weight(1f)
						.padding(horizontal = 2.dp),
					colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
						containerColor = if (aiSettings.value.sdPromptMode == SDPromptMode.NONE)
							MaterialTheme.colorScheme.primaryContainer else androidx.compose.ui.graphics.Color.Transparent
					)
				) {
					Text(
						text = "사용 안함",
						style = MaterialTheme.typography.bodySmall)
				}
			}

			// The prompt editors and templates exist only while the source is USE_FIXED. Switching
			// away removes them from composition but keeps their text in aiSettings.
			if (aiSettings.value.sdPromptMode == SDPromptMode.USE_FIXED) {
				Text(
					text = "고정 프롬프트",
					modifier = Modifier.padding(top = 8.dp),
					style = MaterialTheme.typography.bodySmall
				)
				// Typing changes only aiSettings; aiManager does not receive the text until the
				// save button below calls saveFixedPromptSettings.
				OutlinedTextField(
					value = aiSettings.value.sdFixedPrompt,
					onValueChange = {
						aiSettings.value = aiSettings.value.copy(sdFixedPrompt = it)
					},
					modifier = Modifier
						.fillMaxWidth()
						.height(100.dp),
					placeholder = {
						Text("예: professional portrait, high quality, masterpiece", style = MaterialTheme.typography.bodySmall)
					},
					textStyle = MaterialTheme.typography.bodySmall,
					maxLines = 4
				)
				Text(
					text = "Negative 프롬프트",
					modifier = Modifier.padding(top = 8.dp),
					style = MaterialTheme.typography.bodySmall
				)
				OutlinedTextField(
					value = aiSettings.value.sdNegativePrompt,
					onValueChange = {
						aiSettings.value = aiSettings.value.copy(sdNegativePrompt = it)
					},
					modifier = Modifier
						.fillMaxWidth()
						.height(80.dp),
					placeholder = {
						Text("예: ugly, blurry, low quality, deformed", style = MaterialTheme.typography.bodySmall)
					},
					textStyle = MaterialTheme.typography.bodySmall,
					maxLines = 3
				)

				// 프롬프트 템플릿 버튼
				Text(
					text = "프롬프트 템플릿",
					modifier = Modifier.padding(top = 4.dp),
					style = MaterialTheme.typography.bodySmall
				)
				Column(
					modifier = Modifier.fillMaxWidth()
				) {
					// The template is chosen by index in aiManager, and the fields are then
					// refilled from loadAISettings rather than set here, so they show whatever
					// aiManager has stored after the selection. Indices 0 to 3 map to the four
					// labelled buttons.
					OutlinedButton(
						onClick = {
							aiManager.selectFixedPromptTemplate(0)
							showSavedPrompts()
						},
						modifier = Modifier
							.fillMaxWidth()
							.padding(vertical = 2.dp)
					) {
						Text("전문적인 초상화", style = MaterialTheme.typography.bodySmall)
					}
					OutlinedButton(
						onClick = {
							aiManager.selectFixedPromptTemplate(1)
							showSavedPrompts()
						},
						modifier = Modifier
							.fillMaxWidth()
							.padding(vertical = 2.dp)
					) {
						Text("아름다운 초상화", style = MaterialTheme.typography.bodySmall)
					}
					OutlinedButton(
						onClick = {
							aiManager.selectFixedPromptTemplate(2)
							showSavedPrompts()
						},
						modifier = Modifier
							.fillMaxWidth()
							.padding(vertical = 2.dp)
					) {
						Text("단정한 초상화", style = MaterialTheme.typography.bodySmall)
					}
					OutlinedButton(
						onClick = {
							aiManager.selectFixedPromptTemplate(3)
							showSavedPrompts()
						},
						modifier = Modifier
							.fillMaxWidth()
							.padding(vertical = 2.dp)
					) {
						Text("남성적 초상화", style = MaterialTheme.typography.bodySmall)
					}
					// Resets both prompts to built-in defaults in aiSettings only; nothing reaches
					// aiManager until 설정 저장 is pressed.
					OutlinedButton(
						onClick = {
							aiSettings.value = aiSettings.value.copy(
								sdFixedPrompt = "portrait, professional, high quality, masterpiece",
								sdNegativePrompt = "ugly, blurry, low quality, deformed"
							)
						},
						modifier = Modifier
							.fillMaxWidth()
							.padding(vertical = 2.dp)
					) {
						Text("기본값으로 초기화", style = MaterialTheme.typography.bodySmall)
					}
				}
				Row(
					modifier = Modifier
						.fillMaxWidth()
						.padding(top = 4.dp),
					horizontalArrangement = Arrangement.End,
					verticalAlignment = Alignment.Top
				) {
					// Discards unsaved prompt edits by reloading both prompts from aiManager.
					OutlinedButton(
						onClick = {
							showSavedPrompts()
						},
						modifier = Modifier.padding(horizontal = 4.dp)
					) {
						Text("설정 불러오기", style = MaterialTheme.typography.bodySmall)
					}
					// Sends the current text of both prompt fields to aiManager in one call.
					Button(
						onClick = {
							aiManager.saveFixedPromptSettings(
								aiSettings.value.sdFixedPrompt,
								aiSettings.value.sdNegativePrompt
							)
						},
						modifier = Modifier.padding(horizontal = 4.dp)
					) {
						Text("설정 저장", style = MaterialTheme.typography.bodySmall)
					}
				}
			}
			Column{
				Row(
					modifier = Modifier.fillMaxWidth(),
					horizontalArrangement = Arrangement.SpaceBetween,
					verticalAlignment = Alignment.Top
				) {
					// String.format uses the default locale, so the decimal separator follows the
					// device, and the value rounds to one decimal place: for example, 0.75 shows
					// as 0.8.
					Text(
						text = "Strength: ${String.format("%.1f", aiSettings.value.sdStrength)}",
						modifier = Modifier.padding(top = 8.dp),
						style = MaterialTheme.typography.bodySmall
					)

					// The note appears only in TEXT2IMG, the same mode in which the slider below
					// is disabled.
					if(aiSettings.value.sdGenerationMode == SDGenerationMode.TEXT2IMG) {
						Text(
							text = "(Text2Image에서 미사용)",
							modifier = Modifier.padding(top = 8.dp),
							style = MaterialTheme.typography.bodySmall,
							color = MaterialTheme.colorScheme.onSurfaceVariant,
							fontSize = 10.sp
						)
					}
				}
				// With steps = 0 the slider moves continuously over 0.1 to 1.0, and it is usable
				// only in IMG2IMG. Each drag step rewrites aiSettings so the label updates live.
				// aiManager.setSDStrength is called once, when the drag finishes, with the latest
				// value.
				Slider(
					value = aiSettings.value.sdStrength,
					onValueChange = {
						aiSettings.value = aiSettings.value.copy(sdStrength = it)
					},
					valueRange = 0.1f..1.0f,
					steps = 0,
					modifier = Modifier.fillMaxWidth(),
					enabled = aiSettings.value.sdGenerationMode == SDGenerationMode.IMG2IMG,
					onValueChangeFinished = {
						aiManager.setSDStrength(aiSettings.value.sdStrength)
					}
				)
			}

			Text(
				text = "Guidance Scale: ${String.format("%.1f", aiSettings.value.sdGuidanceScale)}",
				modifier = Modifier.padding(top = 8.dp),
					style = MaterialTheme.typography.bodySmall
			)
			// Follows the same pattern as strength but over 1 to 20 and always enabled. The label
			// above redraws while dragging, for example showing 7.5 as "7.5", and aiManager gets
			// the value only on release.
			Slider(
				value = aiSettings.value.sdGuidanceScale,
				onValueChange = {
					aiSettings.value = aiSettings.value.copy(sdGuidanceScale = it)
				},
				valueRange = 1f..20f,
				steps = 0,
				modifier = Modifier.fillMaxWidth(),
				onValueChangeFinished = {
					aiManager.setSDGuidanceScale(aiSettings.value.sdGuidanceScale)
				}
			)

			// ===== Model ID 선택 =====
			// Model ID 선택
			Text(
				text = "Model ID (추천 모델 ⭐)",
				modifier = Modifier.padding(top = 8.dp),
				style = MaterialTheme.typography.bodySmall,
				fontWeight = FontWeight.Bold
			)

			Column {
				Row(
					modifier = Modifier.fillMaxWidth(),
					horizontalArrangement = Arrangement.SpaceEvenly,
					verticalAlignment = Alignment.Top
				) {
					// Each pair is a model id followed by its button label, and weight(1f) gives
					// the three buttons equal thirds of the row. The highlight compares against
					// sdModelId, so a model set by the generation mode buttons is also highlighted
					// here. Only this row shows a toast with the chosen label.
					listOf(
						"toonyou" to "ToonYou ⭐",
						"disney-pixar-cartoon" to "Pixar ⭐",
						"dream-shaper-v8" to "DreamShaper ⭐"
					).forEach { (modelId, displayName) ->
						OutlinedButton(
							onClick = {
								aiManager.setSDModel(modelId)
								aiSettings.value = aiSettings.value.copy(
									sdModelId = modelId,
								)
								context?.let {
									Toast.makeText(it, "Text2Image 모드: $displayName", Toast.LENGTH_SHORT).show()
								}
							},
							modifier = Modifier
								.weight(1f)
								.padding(horizontal = 2.dp),
							colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
								containerColor = if (aiSettings.value.sdModelId == modelId)
									MaterialTheme.colorScheme.primaryContainer else androidx.compose.ui.graphics.Color.Transparent
							)
						) {
							Text(displayName, style = MaterialTheme.typography.bodySmall)
						}
					}
				}

				Spacer(modifier = Modifier.height(4.dp))

				Row(
					modifier = Modifier.fillMaxWidth(),
					horizontalArrangement = Arrangement.SpaceEvenly,
					verticalAlignment = Alignment.Top
				) {
					// The second row works like the first but sets the model without a toast. An
					// sdModelId outside both lists leaves every model button unhighlighted.
					listOf("3d-cartoon-style" to "3D Cartoon",
						"caricature" to "Caricature",
						"cartoon" to "Cartoon").forEach { (modelId, displayName) ->
						OutlinedButton(
							onClick = {
								aiManager.setSDModel(modelId)
								aiSettings.value = aiSettings.value.copy(
									sdModelId = modelId,
								)
							},
							modifier = Modifier
								.weight(1f)
								.padding(horizontal = 2.dp),
							colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
								containerColor = if (aiSettings.value.sdModelId == modelId)
									MaterialTheme.colorScheme.primaryContainer else androidx.compose.ui.graphics.Color.Transparent
							)
						) {
							Text(displayName, style = MaterialTheme.typography.bodySmall)
						}
					}
				}
			}

			Row(
				modifier = Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.SpaceEvenly,
				verticalAlignment = Alignment.Top
			) {
				// The test runs on the passed coroutineScope, so it is cancelled along with that
				// scope rather than with this object.
				OutlinedButton(
					onClick = {
						coroutineScope.launch {
							// The flags are set before the suspend call, so the button disables
							// itself and shows its in-progress label while the request runs.
							isSDTesting.value = true
							connectionStatus.value = "⏳ 테스트 중..."

							val result = aiManager.testStableDiffusionConnectionWithImage()

							// The call returns a Kotlin Result whose success value is destructured
							// into a bitmap and a status message. isSDTesting is cleared in both
							// branches so the button becomes usable again, and a failure with no
							// message shows the fixed fallback text.
							result.onSuccess { (bitmap, message) ->
								connectionStatus.value = message
								isSDTesting.value = false

								// 성공하면 해당 이미지를 미리보기에 표시
								selectedImageBitmap.value = bitmap
								// After a successful test, the preview shows the returned image
								// and the "ai_type" preference is set to "stable-diffusion-2".
								// apply writes asynchronously, so the coroutine is not blocked on
								// disk.
								sharedPrefs.edit().putString("ai_type", "stable-diffusion-2").apply()

							}.onFailure { error ->
								connectionStatus.value = error.message ?: "알 수 없는 오류"
								isSDTesting.value = false
							}
						}
					},
					modifier = Modifier.padding(4.dp),
					enabled = !isSDTesting.value && aiSettings.value.stableDiffusionApiKey.isNotEmpty()
				) {
					Text(
						if(isSDTesting.value) "테스트 중..." else "🧪 SD API 테스트",
						style = MaterialTheme.typography.titleSmall
					)
				}
			}
		}
	}

}
