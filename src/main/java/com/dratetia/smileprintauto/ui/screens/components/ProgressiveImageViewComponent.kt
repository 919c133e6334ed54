/*
 * Shows a full-screen dark overlay with an optional bitmap, a progress bar, a status message and
 * second counters while a job runs. Progress comes from elapsed time alone. One LaunchedEffect
 * counts whole seconds and another moves a fraction from 0 to 1 over an assumed duration, then
 * holds it at 1. The caller controls the overlay through showProgressiveImage; when it is false
 * nothing is composed, so both effects are cancelled and their state is dropped.
 */
package com.dratetia.smileprintauto.ui.screens.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetia.smileprintauto.ai.AISettings
import com.dratetia.smileprintauto.ai.PromptMode
import com.dratetia.smileprintauto.ai.SDPromptMode
import kotlinx.coroutines.delay

/**
 * Progressive Image View Component - 시간 기반 진행률 표시
 * 설정값과 작업 시간에 따라 예상 진행률 표시
 */
@Composable
fun ProgressiveImageView(
    showProgressiveImage: Boolean,
    progressiveImageBitmap: Bitmap?,
    aiSettings: AISettings,
    isAIGenerating: Boolean,
    isPrinting: Boolean
) {
    // Returning before the remember calls means hiding the overlay discards both counters, so the
    // next showing starts again at 0 seconds and 0%.
    if (!showProgressiveImage) return

    // Drives both the rotating status message and the remaining-time text.
    var elapsedSeconds by remember { mutableStateOf(0) }
    var animationProgress by remember { mutableStateOf(0f) }

    // 시간 측정
    LaunchedEffect(showProgressiveImage) {
        if (showProgressiveImage) {
            elapsedSeconds = 0
            // The captured flag is always true at this point, so the loop runs until the effect's
            // coroutine is cancelled by a key change or by leaving composition.
            while (showProgressiveImage) {
                delay(1000)
                elapsedSeconds++
            }
        }
    }

    // 예상 완료 시간 계산 및 애니메이션 진행률 업데이트
    LaunchedEffect(showProgressiveImage, isAIGenerating) {
        // Keyed on isAIGenerating as well, so flipping that flag resets the bar to 0 and
        // recomputes the duration.
        if (showProgressiveImage) {
            animationProgress = 0f

            // AI 캐리커처 생성 시간 (2분 = 120초)
            val totalDuration = if (isAIGenerating && aiSettings.enabled &&
                (aiSettings.promptMode != PromptMode.NONE || aiSettings.sdPromptMode != SDPromptMode.NONE)) {
                // The 2-minute estimate applies only when AI generation is active, AI settings are
                // enabled and at least one of the two prompt modes is not NONE.
                120000L // 2분
            } else {
                10000L // 10초
            }

            // 진행률 애니메이션 (100ms 간격)
            val stepDuration = 100L

            var currentTime = 0L
            // For example, a 10000 ms total with 100 ms steps takes 100 iterations; after 25 steps
            // the progress is 2500 / 10000 = 0.25.
            while (showProgressiveImage && currentTime < totalDuration) {
                delay(stepDuration)
                currentTime += stepDuration
                animationProgress = (currentTime / totalDuration.toFloat()).coerceIn(0f, 1f)
            }

            // 작업 완료되면 100%로 (showProgressiveImage가 false가 될 때까지 대기)
            while (showProgressiveImage) {
                // Holds the bar full once the estimate runs out, rechecking every 500 ms until the
                // effect is cancelled.
                animationProgress = 1f
                delay(500)
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.9f)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 원본 이미지 표시 (있으면)
            progressiveImageBitmap?.let { bitmap ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // Shown only for a non-null bitmap; the weighted parent box takes the column's
                    // spare height, and Fit keeps the aspect ratio inside it.
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(16.dp)),
                        contentScale = ContentScale.Fit
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // 진행률 바
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Uses the float overload, so the bar tracks animationProgress directly with no
                // extra animation.
                LinearProgressIndicator(
                    progress = animationProgress,
                    modifier = Modifier
                        .width(250.dp)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp)),
                    color = MaterialTheme.colorScheme.primary
                )

                Spacer(modifier = Modifier.height(8.dp))

                // toInt truncates, so 0.257 displays as 25%.
                Text(
                    text = "${(animationProgress * 100).toInt()}%",
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 16.sp
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 상태 메시지
            val statusMessage = when {
                isAIGenerating -> {
                    val messages = listOf(
                        "AI 캐리커처를 생성중입니다...",
                        "얼굴 특징을 분석하고 있습니다...",
                        "예술적 효과를 적용중입니다...",
                        "최종 이미지를 완성하고 있습니다..."
                    )
                    // Switches message every 30 seconds: 0–29 s shows the first, 30–59 s the
                    // second, and from 90 s on it stays on the last. This runs independently of
                    // the bar's progress.
                    val index = (elapsedSeconds / 30).coerceIn(0, messages.size - 1)
                    messages[index]
                }
                // Checked after isAIGenerating, so the AI messages win when both flags are true.
                isPrinting -> "인쇄 중입니다..."
                else -> "처리 중입니다..."
            }

            Text(
                text = statusMessage,
                color = Color.White,
                fontSize = 18.sp
            )

            // 남은 시간 표시 (AI 생성 시에만)
            val remainingTime = if (isAIGenerating) {
                // Fixed at 120 s no matter which settings chose the bar's duration; at 45 s
                // elapsed this shows 75, and it clamps at 0 after 2 minutes.
                val totalTime = 120 // 2분
                val remaining = (totalTime - elapsedSeconds).coerceAtLeast(0)
                "약 ${remaining}초 남음"
            } else ""

            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "${elapsedSeconds}초 경과",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 14.sp
                )
                // The separator and remaining time appear only when the string is non-empty, which
                // happens only during AI generation.
                if (remainingTime.isNotEmpty()) {
                    Text(
                        text = " · ",
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 14.sp
                    )
                    Text(
                        text = remainingTime,
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}
