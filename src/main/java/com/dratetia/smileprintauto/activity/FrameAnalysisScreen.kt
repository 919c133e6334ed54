/*
 * Lets the user step through a video's extracted frames and run three analyses on the current one
 * in a fixed order: pose detection, AI coaching, then guide image generation. The view model state
 * supplies the frame list, the current index, the results and three busy flags. The screen decodes
 * only the selected frame's file, draws the pose over it, and disables each button until the
 * previous step's result is present. A finished guide is opened through onNavigateToCoachingGuide
 * with its file path.
 */
package com.dratetia.smileprintauto.activity

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.dratetia.smileprintauto.video.composables.PoseOverlay
import com.dratetia.smileprintauto.viewmodel.FrameAnalysisViewModel

/**
 * 프레임별 분석 화면: 프레임 선택, MoveNet 포즈, Gemini 코칭, 가이드 이미지
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FrameAnalysisScreen(
    viewModel: FrameAnalysisViewModel,
    onBackClick: () -> Unit,
    onNavigateToCoachingGuide: (String) -> Unit
) {
    val state by viewModel.state.collectAsState()
    // getOrNull keeps an out-of-range index from throwing; an empty frame list gives a null frame
    // and a title such as "(1/0)".
    val index = state.currentFrameIndex
    val frame = state.frames.getOrNull(index)
    // The decode is keyed on framePath, so it runs once per selected frame, not on every
    // recomposition. decodeFile yields null for a missing or unreadable file, and the image block
    // is then left out.
    val bitmap = remember(frame?.framePath) { frame?.let { BitmapFactory.decodeFile(it.framePath) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("프레임 분석 (${index + 1}/${state.frames.size})") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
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
                .padding(12.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // 프레임 선택
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Chips show each frame's frameNumber, but selection and setCurrentFrame use the
                // list position i.
                state.frames.forEachIndexed { i, f ->
                    FilterChip(
                        selected = i == index,
                        onClick = { viewModel.setCurrentFrame(i) },
                        label = { Text("${f.frameNumber}") }
                    )
                }
            }

            // 프레임 + 포즈
            if (bitmap != null) {
                // The box takes the bitmap's own ratio, with the height clamped to at least 1 so a
                // zero height cannot divide by zero; a 1080x1920 frame gives 0.5625.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1))
                        .background(Color.Black)
                ) {
                    // FillBounds matches the box exactly and cannot distort, because the box
                    // already has the bitmap's ratio, so the overlay below covers the same area as
                    // the picture.
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "프레임",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds
                    )
                    // Drawn after the image so the pose lines sit on top of it.
                    state.moveNetResult?.let { pose ->
                        PoseOverlay(poseData = pose, modifier = Modifier.fillMaxSize())
                    }
                }
            }

            // One shared progress bar covers whichever of the three steps is running.
            if (state.isAnalyzing || state.isCoaching || state.isGeneratingGuide) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            // The enabled rules force the order: pose analysis needs a frame, AI coaching needs
            // moveNetResult, and guide generation needs geminiCoaching. Each button is also
            // blocked while its own step is busy.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { viewModel.analyzeWithMoveNet(index) },
                    enabled = frame != null && !state.isAnalyzing
                ) { Text("포즈 분석") }
                Button(
                    onClick = { viewModel.analyzeWithGemini(index) },
                    enabled = state.moveNetResult != null && !state.isCoaching
                ) { Text("AI 코칭") }
                Button(
                    onClick = { viewModel.generateCoachingGuide(index) },
                    enabled = state.geminiCoaching != null && !state.isGeneratingGuide
                ) { Text("가이드 생성") }
            }

            state.moveNetResult?.let { pose ->
                Text(pose.getPostureSummary(), style = MaterialTheme.typography.bodyMedium)
            }
            state.geminiCoaching?.let { coaching ->
                Text("코칭", style = MaterialTheme.typography.titleMedium)
                Text(coaching, style = MaterialTheme.typography.bodyMedium)
            }
            // The button appears only once a guide path exists and hands that path to the caller.
            state.guideImagePath?.let { path ->
                Button(onClick = { onNavigateToCoachingGuide(path) }, modifier = Modifier.fillMaxWidth()) {
                    Text("코칭 가이드 보기")
                }
            }
        }
    }
}
