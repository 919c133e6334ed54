/*
 * Builds a padded column inside the caller's ColumnScope with three parts: a row of two buttons
 * that switch the OpenAI image model, a card whose content comes from ImagePrintCardBody, and a
 * button that runs TestGenerationAction. The shared aiSettings MutableState ties them together.
 * Each model button writes a copied settings value into that state and hands the same value to
 * aiManager.setAISettings, so the screen and the manager hold the same settings. Because
 * aiSettings.value is read during composition, the button highlights and the test label recompose
 * when the model changes.
 */
package com.dratetia.smileprintauto

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings
import com.dratetia.smileprintauto.ai.OpenAIModelType
import kotlinx.coroutines.CoroutineScope

// Card content of the image print screen: OpenAI model choice, model settings card and settings button.
@Composable
internal fun ColumnScope.ImagePrintCardContent(
    aiSettings: MutableState<AISettings>,
    aiManager: AIManager,
    coroutineScope: CoroutineScope,
    context: Context,
) {
    Column(modifier = Modifier.padding(8.dp)) {
        Text(
            text = "OpenAI \ubaa8\ub378 \uc120\ud0dd",
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Bold
        )
        Row(
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()
        ) {
            // A button gets the primaryContainer fill only while its model is the current one, and
            // is transparent otherwise. A model type other than these two leaves both buttons
            // transparent.
            val dalleContainerColor =
                if (aiSettings.value.openAiModelType == OpenAIModelType.DALLE_3) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
            OutlinedButton(
                onClick = {
                    val nextSettings =
                        aiSettings.value.copy(
                            openAiModelType = OpenAIModelType.DALLE_3
                        )
                    aiSettings.value = nextSettings
                    aiManager.setAISettings(nextSettings)
                },
                colors = ButtonDefaults.outlinedButtonColors(containerColor = dalleContainerColor),
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 2.dp),
                content = {
                    Text("DALL-E 3")
                }
            )
            val gptContainerColor =
                if (aiSettings.value.openAiModelType == OpenAIModelType.GPT_IMAGE_1) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
            OutlinedButton(
                onClick = {
                    val nextSettings =
                        aiSettings.value.copy(
                            openAiModelType = OpenAIModelType.GPT_IMAGE_1
                        )
                    aiSettings.value = nextSettings
                    aiManager.setAISettings(nextSettings)
                },
                colors = ButtonDefaults.outlinedButtonColors(containerColor = gptContainerColor),
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 2.dp),
                content = {
                    Text("GPT Image 1")
                }
            )
        }
        // ImagePrintCardBody is called here with the same state and manager, and its result
        // becomes the card's content.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            content = ImagePrintCardBody(aiSettings, aiManager)
        )
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
        ) {
            OutlinedButton(
                onClick = TestGenerationAction(coroutineScope, aiManager, context),
                modifier = Modifier.padding(4.dp),
                content = {
                    Text("${aiSettings.value.openAiModelType} 테스트")
                }
            )
        }
    }
}
