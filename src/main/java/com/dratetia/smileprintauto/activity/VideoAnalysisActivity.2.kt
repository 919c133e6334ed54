/*
 * Renders the video analysis screen from the view model's state flow. Until both the video URI and
 * the metadata are present, it shows only a loading spinner. After that it shows a scaffold with
 * the top bar and the range selection section. Playback position and crop area events from that
 * section go to the view model, and a local flag toggles the pose overlay. The extract action
 * starts frame extraction in the view model, progress is drawn from the state, and the finished
 * frame ids are passed to onFramesExtracted.
 */
package com.dratetia.smileprintauto.activity

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pattern
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetia.smileprintauto.video.composables.VideoRangeSelectionSection
import com.dratetia.smileprintauto.viewmodel.VideoAnalysisViewModel

/**
 * VideoAnalysisScreen
 *
 * @param viewModel VideoAnalysisViewModel 인스턴스
 * @param onBack 뒤로가기 콜백
 * @param onFramesExtracted 프레임 추출 완료 시 호출
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoAnalysisScreen(
    viewModel: VideoAnalysisViewModel,
    onBack: () -> Unit,
    onFramesExtracted: (List<Long>) -> Unit
) {
    // State from StateFlow
    val state by viewModel.state.collectAsState()

    // 포즈 오버레이 표시 상태
    var showPoseOverlay by remember { mutableStateOf(false) }

    // 프레임 추출 완료 시 콜백 호출
    LaunchedEffect(state.extractedFrameIds) {
        // The effect is keyed on the id list, so this check runs only when the list changes. Ids
        // are passed on only when the list is non-empty and the extracting flag is already clear.
        // If the flag clears later while the list stays the same, the effect does not run again.
        if (state.extractedFrameIds.isNotEmpty() && !state.isExtractingFrames) {
            onFramesExtracted(state.extractedFrameIds)
        }
    }

    // 로딩 상태
    if (state.videoUri == null || state.videoMetadata == null) {
        // Both fields must be non-null. If either one is missing, only this centered spinner and
        // its text are composed.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                Spacer(modifier = Modifier.height(16.dp))
                Text("동영상 로딩 중...")
            }
        }
        // Returning here skips the Scaffold, so nothing below reads the URI or metadata while they
        // are still null.
        return
    }

    // The content lambda calls toPostureAnalysisState on every recomposition of the column. The
    // range section receives the playback and crop callbacks, the overlay flag, and a remembered
    // lambda that flips showPoseOverlay. Remembering that lambda keeps the same instance across
    // recompositions.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("동영상 분석") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The close button and the check button both call onBack, so both leave
                        // the screen the same way.
                        Icon(Icons.Default.Close, "뒤로가기")
                    }
                },
                actions = {
                    // 프레임 추출 버튼: 선택 범위에서 프레임을 추출하고, 끝나면 프레임 분석 화면으로 간다
                    if (state.videoMetadata != null) {
                        // The button is disabled while isExtractingFrames is true, so taps during
                        // an extraction do not call extractFrames again.
                        IconButton(
                            onClick = {
                                viewModel.extractFrames()
                            },
                            enabled = !state.isExtractingFrames
                        ) {
                            // While extracting, the icon is replaced by a small 20dp spinner that
                            // marks the busy state inside the button itself.
                            if (state.isExtractingFrames) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Icon(Icons.Default.Pattern, "포즈 추출 (ML Kit)")
                            }
                        }
                    }

                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.Default.Check,
                            "확인",
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                )
            )
        },
        content = { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
            ) {
                // PostureAnalysisState 어댑터
                val postureAnalysisState = viewModel.toPostureAnalysisState()

                // 비디오 재생 및 범위 선택 섹션 (빈 람다는 이 화면에서 쓰지 않는 콜백)
                VideoRangeSelectionSection(
                    postureAnalysisState,
                    { position, frame ->
                        viewModel.updatePlaybackPosition(position, frame)
                    },
                    { },
                    { },
                    { },
                    { position, cropInfo ->
                        viewModel.analyzeCropArea(position, cropInfo)
                    },
                    { },
                    showPoseOverlay,
                    false,
                    remember { { showPoseOverlay = !showPoseOverlay } },
                    { }
                )

                // 프레임 추출 진행 상태
                if (state.isExtractingFrames) {
                    // extractionProgress is passed through unchanged as the bar's fraction, so the
                    // bar assumes a value in the range 0 to 1.
                    LinearProgressIndicator(
                        progress = state.extractionProgress,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The percentage is the fraction times 100, truncated by toInt. For example,
                    // 0.375 shows 37% and 0.999 shows 99%, so 100% appears only when the progress
                    // reaches exactly 1.
                    Text(
                        text = "프레임 추출 중... ${(state.extractionProgress * 100).toInt()}%",
                        modifier = Modifier.padding(16.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    )
}
