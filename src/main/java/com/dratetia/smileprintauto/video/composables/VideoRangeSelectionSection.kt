package com.dratetia.smileprintauto.video.composables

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
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.dratetia.smileprintauto.video.FrameExtractionMode
import com.dratetia.smileprintauto.video.PostureAnalysisState

/**
 * 비디오 재생 위치 및 분석 범위 선택 섹션
 *
 * @param state 분석 상태 (영상, 미리보기, 범위, 프레임 수, 추출 모드, 포즈)
 * @param onPositionChanged 재생 위치 변경 (ms, 프레임 번호)
 * @param onFrameCountSelected 추출 프레임 수 선택
 * @param onExtractionModeSelected 추출 모드 선택
 * @param onStartTimeSelected 현재 위치를 범위 시작으로
 * @param onAnalyzeFrame 현재 위치의 프레임 분석 (ms, 분석 영역)
 * @param onConfirmRange 범위 확정
 * @param showPoseOverlay 포즈 오버레이 표시
 * @param showThumbnails 썸네일 갤러리 표시
 * @param onTogglePoseOverlay 포즈 오버레이 토글
 * @param onToggleThumbnails 썸네일 토글
 */
@Composable
fun VideoRangeSelectionSection(
    state: PostureAnalysisState,
    onPositionChanged: (Long, Int) -> Unit,
    onFrameCountSelected: (Int) -> Unit,
    onExtractionModeSelected: (FrameExtractionMode) -> Unit,
    onStartTimeSelected: (Long) -> Unit,
    onAnalyzeFrame: (Long, CropInfo) -> Unit,
    onConfirmRange: () -> Unit,
    showPoseOverlay: Boolean,
    showThumbnails: Boolean,
    onTogglePoseOverlay: () -> Unit,
    onToggleThumbnails: () -> Unit
) {
    val metadata = state.videoMetadata ?: return
    var positionMs by remember(state.selectedVideoUri) { mutableLongStateOf(state.rangeStartMs) }
    val frameNumber = (positionMs * metadata.frameRate / 1000f).toInt()
    val aspect = if (metadata.aspectRatio > 0f) metadata.aspectRatio else 16f / 9f
    val pose = state.baselinePoseData ?: state.poseData

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // 미리보기 + 포즈 오버레이
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspect)
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            state.videoThumbnail?.let { frame ->
                Image(
                    bitmap = frame.asImageBitmap(),
                    contentDescription = "미리보기",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
            }
            if (showPoseOverlay && pose != null) {
                PoseOverlay(poseData = pose, modifier = Modifier.fillMaxSize())
            }
        }

        // 재생 위치
        Text(
            text = "위치 ${positionMs / 1000f}s (프레임 $frameNumber) / ${metadata.durationSeconds}s",
            style = MaterialTheme.typography.bodySmall
        )
        Slider(
            value = positionMs.toFloat(),
            onValueChange = { positionMs = it.toLong() },
            onValueChangeFinished = {
                onPositionChanged(positionMs, (positionMs * metadata.frameRate / 1000f).toInt())
            },
            valueRange = 0f..metadata.duration.toFloat().coerceAtLeast(1f)
        )

        FrameThumbnailGallery(
            videoUri = state.selectedVideoUri,
            startMs = state.rangeStartMs,
            endMs = state.rangeEndMs,
            frameCount = state.frameCount,
            currentPosition = positionMs,
            onThumbnailClick = { timeMs ->
                positionMs = timeMs
                onPositionChanged(timeMs, (timeMs * metadata.frameRate / 1000f).toInt())
            },
            visible = showThumbnails
        )

        Text(
            text = "범위 ${state.rangeStartMs}ms ~ ${state.rangeEndMs}ms · ${state.frameCount}프레임 · ${state.extractionMode.displayName}",
            style = MaterialTheme.typography.bodyMedium
        )

        // 표시 / 프레임 수 / 추출 모드
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            FilterChip(selected = showPoseOverlay, onClick = onTogglePoseOverlay, label = { Text("포즈") })
            FilterChip(selected = showThumbnails, onClick = onToggleThumbnails, label = { Text("썸네일") })
            FrameExtractionMode.entries.forEach { mode ->
                FilterChip(
                    selected = state.extractionMode == mode,
                    onClick = { onExtractionModeSelected(mode) },
                    label = { Text(mode.displayName) }
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            listOf(5, 10, 15, 20).forEach { count ->
                FilterChip(
                    selected = state.frameCount == count,
                    onClick = { onFrameCountSelected(count) },
                    label = { Text("${count}F") }
                )
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { onStartTimeSelected(positionMs) }) {
                Text("여기서 시작")
            }
            OutlinedButton(onClick = { onAnalyzeFrame(positionMs, CropInfo.DragSelect(0f, 0f, 1f, 1f)) }) {
                Text("이 프레임 분석")
            }
            Button(onClick = onConfirmRange) {
                Text("범위 확정")
            }
        }
    }
}
