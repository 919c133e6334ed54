/*
 * Lets the user edit, save and reset two AI prompts, posture analysis and correction image,
 * through one PromptManager built from the current context. Each text field holds a local copy
 * that is read once on entry. Typing changes only that copy until 저장 passes it to the manager.
 * After a single-prompt save or reset, the screen reads the customized flag back from the manager
 * to choose the (사용자 지정) or (기본값) label, and it records a one-line result in status.
 */
package com.dratetia.smileprintauto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dratetia.smileprintauto.utils.PromptManager

/**
 * AI 프롬프트 편집 화면 (자세 분석 / 교정 이미지 프롬프트 저장·초기화)
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PromptEditorScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered without keys, so one PromptManager serves for as long as the screen stays
    // composed. The initial reads below also run only once, not on each recomposition.
    val promptManager = remember { PromptManager(context) }
    var postureText by remember { mutableStateOf(promptManager.getPostureAnalysisPrompt()) }
    var correctionText by remember { mutableStateOf(promptManager.getCorrectionImagePrompt()) }
    // The label flags start from the manager's answer, so a prompt that was saved earlier opens as
    // (사용자 지정).
    var postureCustomized by remember { mutableStateOf(promptManager.isPostureAnalysisPromptCustomized()) }
    var correctionCustomized by remember { mutableStateOf(promptManager.isCorrectionImagePromptCustomized()) }
    // Starts as null, so no status line appears until the first button press.
    var status by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("AI 프롬프트 편집") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "뒤로가기")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                "자세 분석 프롬프트" + if (postureCustomized) " (사용자 지정)" else " (기본값)",
                style = MaterialTheme.typography.titleMedium
            )
            // This placeholder hint is shown only for the posture prompt; the correction field has
            // none.
            Text("{pose_data} 자리에 관절 위치 데이터가 들어갑니다.", style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(
                value = postureText,
                onValueChange = { postureText = it },
                modifier = Modifier.fillMaxWidth(),
                minLines = 5
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The text stays as typed and only the flag is refreshed from the manager. If save
                // returns false, the screen shows 저장 실패 and leaves the field unchanged.
                Button(onClick = {
                    val ok = promptManager.savePostureAnalysisPrompt(postureText)
                    postureCustomized = promptManager.isPostureAnalysisPromptCustomized()
                    status = if (ok) "자세 분석 프롬프트 저장됨" else "저장 실패"
                }) { Text("저장") }
                // Reset reloads the text from the manager, so any unsaved edit in the field is
                // replaced by the prompt the manager now returns.
                OutlinedButton(onClick = {
                    val ok = promptManager.resetPostureAnalysisPrompt()
                    postureText = promptManager.getPostureAnalysisPrompt()
                    postureCustomized = promptManager.isPostureAnalysisPromptCustomized()
                    status = if (ok) "자세 분석 프롬프트 기본값으로 복원됨" else "초기화 실패"
                }) { Text("기본값으로") }
            }

            Text(
                "교정 이미지 프롬프트" + if (correctionCustomized) " (사용자 지정)" else " (기본값)",
                style = MaterialTheme.typography.titleMedium
            )
            OutlinedTextField(
                value = correctionText,
                onValueChange = { correctionText = it },
                modifier = Modifier.fillMaxWidth(),
                minLines = 4
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Follows the same save pattern as the posture prompt, using the correction
                // prompt's own getters and flag.
                Button(onClick = {
                    val ok = promptManager.saveCorrectionImagePrompt(correctionText)
                    correctionCustomized = promptManager.isCorrectionImagePromptCustomized()
                    status = if (ok) "교정 이미지 프롬프트 저장됨" else "저장 실패"
                }) { Text("저장") }
                // Like the posture reset, this overwrites the field with the manager's current
                // correction prompt and discards unsaved edits.
                OutlinedButton(onClick = {
                    val ok = promptManager.resetCorrectionImagePrompt()
                    correctionText = promptManager.getCorrectionImagePrompt()
                    correctionCustomized = promptManager.isCorrectionImagePromptCustomized()
                    status = if (ok) "교정 이미지 프롬프트 기본값으로 복원됨" else "초기화 실패"
                }) { Text("기본값으로") }
            }

            // Unlike the single resets, this sets both flags to false directly instead of reading
            // them back. It does so even when resetAllPrompts returns false.
            OutlinedButton(onClick = {
                val ok = promptManager.resetAllPrompts()
                postureText = promptManager.getPostureAnalysisPrompt()
                correctionText = promptManager.getCorrectionImagePrompt()
                postureCustomized = false
                correctionCustomized = false
                status = if (ok) "모든 프롬프트 초기화됨" else "초기화 실패"
            }, modifier = Modifier.fillMaxWidth()) { Text("모든 프롬프트 초기화") }

            // Only the latest outcome is shown; each button press replaces the previous message.
            status?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}
