/*
 * Runs a step-by-step posture analysis flow from one PostureAnalysisViewModel. The screen collects
 * the model's state and, keyed on currentStep, shows one of these stages: video picking, range and
 * frame-count choice, an extraction progress bar, frame selection, or pose results with coaching
 * text and paid correction images. User actions flow one way, as calls into the view model, and
 * the screen only redraws from the state that comes back. Two flags that belong to this screen
 * alone, pose overlay and thumbnails, live in remembered state and are shared by the top bar chips
 * and the range section. FrameGrid draws both the analysis and the correction frame pickers, and
 * maps each cell back to its index in extractedFrames.
 */
package com.dratetia.smileprintauto

import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dratetia.smileprintauto.video.AnalysisStep
import com.dratetia.smileprintauto.video.FrameExtractionMode
import com.dratetia.smileprintauto.video.PostureAnalysisViewModel
import com.dratetia.smileprintauto.video.composables.PoseOverlay
import com.dratetia.smileprintauto.video.composables.VideoRangeSelectionSection

/**
 * 자세 분석 화면 (한 화면에서 영상 선택 → 범위 → 프레임 → 포즈/코칭 → 교정 이미지)
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostureAnalysisScreen(onBack: () -> Unit) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so the analysis
    // state outlives recomposition and configuration changes instead of being rebuilt here.
    val viewModel: PostureAnalysisViewModel = viewModel()
    // Every read of state.value below subscribes to the flow, so each new state the view model
    // emits recomposes the parts that read it.
    val state = viewModel.state.collectAsState()
    // These two view flags start as overlay on and thumbnails off. They are held by remember, not
    // rememberSaveable, so they return to those defaults whenever this composable is recreated.
    val showPoseOverlay = remember { mutableStateOf(true) }
    val showThumbnails = remember { mutableStateOf(false) }
    val context = LocalContext.current

    // GetContent hands back a null uri when the picker is dismissed, and in that case nothing is
    // sent to the view model.
    val videoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.onVideoSelected(it) }
    }
    // Keyed on the launcher, so one PickVideoAction object is reused across recompositions and is
    // replaced only if the launcher instance changes.
    val pickVideo = remember(videoPickerLauncher) { PickVideoAction(videoPickerLauncher) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("자세 분석") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "뒤로가기")
                    }
                },
                actions = {
                    // Top bar row (PostureAnalysisTopBarContent.java in Kotlin). Its two always
                    // unselected chips are compiler singletons whose labels and actions are not in
                    // the tree, so they are left out.
                    if (state.value.currentStep == AnalysisStep.SELECT_RANGE) {
                        // The chips, frame counter and extract button appear only while a range is
                        // being chosen. In every other step the actions slot holds just the edit
                        // icon.
                        FilterChip(
                            selected = showPoseOverlay.value,
                            onClick = { showPoseOverlay.value = !showPoseOverlay.value },
                            label = { Text("포즈") },
                            modifier = Modifier.height(32.dp)
                        )
                        FilterChip(
                            selected = showThumbnails.value,
                            onClick = { showThumbnails.value = !showThumbnails.value },
                            label = { Text("썸네일") },
                            modifier = Modifier.height(32.dp)
                        )
                        // There is one chip per FrameExtractionMode entry, in declaration order. A
                        // chip shows as selected when it equals extractionMode, so at most one is
                        // selected at a time.
                        for (mode in FrameExtractionMode.entries) {
                            FilterChip(
                                selected = state.value.extractionMode == mode,
                                onClick = { viewModel.onExtractionModeSelected(mode) },
                                label = { Text(mode.displayName) },
                                modifier = Modifier.height(32.dp)
                            )
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The decrement is clamped at 1 before it reaches the view model: from
                            // 3F it sends 2, and from 1F it sends 1 again. The increment button
                            // has no upper clamp here.
                            IconButton(
                                onClick = { viewModel.onFrameCountSelected((state.value.frameCount - 1).coerceAtLeast(1)) },
                                modifier = Modifier.size(28.dp)
                            ) { Icon(Icons.Default.Remove, "프레임 감소") }
                            Text(
                                "${state.value.frameCount}F",
                                modifier = Modifier.padding(horizontal = 4.dp),
                                style = MaterialTheme.typography.labelSmall
                            )
                            IconButton(
                                onClick = { viewModel.onFrameCountSelected(state.value.frameCount + 1) },
                                modifier = Modifier.size(28.dp)
                            ) { Icon(Icons.Default.Add, "프레임 증가") }
                        }
                        // Confirms the range from the top bar. The range section below receives
                        // the same onRangeConfirmed call, so both routes end in one view-model
                        // method.
                        Button(
                            onClick = { viewModel.onRangeConfirmed() },
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                        ) { Text("추출") }
                    }
                    IconButton(onClick = {
                        context.startActivity(Intent(context, PromptEditorActivity::class.java))
                    }) {
                        // The prompt editor button is shown in every step, unlike the range
                        // controls beside it.
                        Icon(Icons.Default.Edit, "프롬프트 편집")
                    }
                }
            )
        }
    ) { padding ->
        val s = state.value
        // s is one snapshot of the state for this composition pass, so every branch below reads
        // the same values.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(12.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("보유 포인트: ${s.userPoints}P", style = MaterialTheme.typography.titleSmall)

            // Only the branch that matches currentStep is drawn. The points line above and the
            // error row below appear in every step.
            when (s.currentStep) {
                AnalysisStep.SELECT_VIDEO -> {
                    Button(onClick = pickVideo, modifier = Modifier.fillMaxWidth()) {
                        Text("동영상 선택")
                    }
                    // The spinner appears under the button while metadata for a picked video is
                    // still loading.
                    if (s.isLoadingMetadata) CircularProgressIndicator()
                }

                AnalysisStep.SELECT_RANGE -> {
                    // The arguments are positional, so their order must match
                    // VideoRangeSelectionSection's parameters. The preview callback ignores its
                    // second argument and forwards only the position.
                    VideoRangeSelectionSection(
                        s,
                        { position, _ -> viewModel.updatePreviewFrame(position) },
                        { count -> viewModel.onFrameCountSelected(count) },
                        { mode -> viewModel.onExtractionModeSelected(mode) },
                        { start -> viewModel.onStartTimeSelected(start) },
                        { position, cropInfo -> viewModel.analyzeCurrentFrame(position, cropInfo) },
                        { viewModel.onRangeConfirmed() },
                        showPoseOverlay.value,
                        showThumbnails.value,
                        { showPoseOverlay.value = !showPoseOverlay.value },
                        { showThumbnails.value = !showThumbnails.value }
                    )
                    // Missing metadata counts as zero duration. The slider is drawn only for a
                    // positive duration, so it is never given an empty 0f..0f range.
                    val duration = s.videoMetadata?.duration ?: 0L
                    if (duration > 0) {
                        Text("분석 범위", style = MaterialTheme.typography.titleSmall)
                        // The slider works in float milliseconds. New values are truncated back to
                        // Long, so 1234.9f becomes 1234 ms.
                        RangeSlider(
                            value = s.rangeStartMs.toFloat()..s.rangeEndMs.toFloat(),
                            onValueChange = { viewModel.onRangeSelected(it.start.toLong(), it.endInclusive.toLong()) },
                            valueRange = 0f..duration.toFloat()
                        )
                    }
                }

                AnalysisStep.EXTRACT_FRAMES -> {
                    Text("프레임 추출 중...")
                    LinearProgressIndicator(progress = { s.extractionProgress }, modifier = Modifier.fillMaxWidth())
                }

                AnalysisStep.SELECT_FRAMES -> {
                    // Shows the number of chosen frames over the number extracted. For example, it
                    // reads 3/12 when three of twelve frames are picked.
                    Text("분석할 프레임 선택 (${s.selectedFramesForAnalysis.size}/${s.extractedFrames.size})")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // These three action objects are built anew on each recomposition, unlike
                        // the toggle below, which is remembered.
                        OutlinedButton(onClick = SelectAllFramesAction(viewModel)) { Text("전체 선택") }
                        OutlinedButton(onClick = DeselectAllFramesAction(viewModel)) { Text("전체 해제") }
                        OutlinedButton(onClick = GoBackToRangeSelectionAction(viewModel)) { Text("범위 다시 선택") }
                    }
                    // Remembered per view model, so FrameGrid receives the same callback instance
                    // across recompositions.
                    val toggle = remember(viewModel) { ToggleFrameSelectionAction(viewModel) }
                    FrameGrid(s.extractedFrames, s.selectedFramesForAnalysis, toggle)
                    Button(onClick = { viewModel.startAnalysis() }, modifier = Modifier.fillMaxWidth()) {
                        Text("분석 시작")
                    }
                }

                // Both steps share this layout. isAnalyzing only adds a progress bar at the top.
                AnalysisStep.ANALYZE_POSE, AnalysisStep.SHOW_RESULTS -> {
                    if (s.isAnalyzing) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    // getOrNull turns an out-of-range analysisFrameIndex into null. In that case
                    // no frame box is drawn, and nothing throws.
                    val middle = s.extractedFrames.getOrNull(s.analysisFrameIndex)
                    if (middle != null) {
                        // The box takes the frame's own ratio, with height held at 1 or more so
                        // there is never a division by zero; a 1280×720 frame gives 1.78.
                        // FillBounds then maps the bitmap onto the box without cropping, and the
                        // overlay fills the same box.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(middle.width.toFloat() / middle.height.coerceAtLeast(1))
                                .background(Color.Black)
                        ) {
                            Image(
                                bitmap = middle.asImageBitmap(),
                                contentDescription = "분석 프레임",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.FillBounds
                            )
                            s.poseData?.let { PoseOverlay(poseData = it, modifier = Modifier.fillMaxSize()) }
                        }
                    }
                    // The summary line and the overlay above both appear only once poseData is
                    // set.
                    s.poseData?.let { Text(it.getPostureSummary()) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = AnalyzePoseAction(viewModel)) { Text("동작 분석") }
                        Button(onClick = AnalyzeWithGeminiAction(viewModel)) { Text("AI 코칭") }
                        OutlinedButton(onClick = GoBackToRangeSelectionAction(viewModel)) { Text("범위 다시 선택") }
                    }
                    // The coaching heading and text appear only when geminiAnalysisResult is not
                    // null.
                    s.geminiAnalysisResult?.let {
                        Text("코칭", style = MaterialTheme.typography.titleMedium)
                        Text(it)
                    }

                    Text("교정 이미지 (장당 100P)", style = MaterialTheme.typography.titleMedium)
                    // This separate remembered lambda records correction picks in
                    // selectedFramesForCorrection, kept apart from the analysis picks.
                    val toggleCorrection = remember(viewModel) { { index: Int -> viewModel.toggleCorrectionFrameSelection(index) } }
                    FrameGrid(s.extractedFrames, s.selectedFramesForCorrection, toggleCorrection)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The label multiplies the selected count by 100, so three frames read
                        // 300P. The button is disabled while an image is generating, which blocks
                        // a second request.
                        Button(
                            onClick = { viewModel.generateCorrectionImagesForSelectedFrames() },
                            enabled = !s.isGeneratingImage
                        ) { Text("교정 이미지 생성 (${s.selectedFramesForCorrection.size * 100}P)") }
                        OutlinedButton(onClick = { viewModel.chargePoints(1000) }) { Text("1000P 충전") }
                    }
                    if (s.isGeneratingImage) {
                        // generatingImageIndex is zero-based, so index 0 shows as 프레임 1. A null
                        // index leaves only the 생성 중... text.
                        Text("생성 중... ${s.generatingImageIndex?.let { "프레임 ${it + 1}" } ?: ""}")
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    // Sorting by key lists the results in frame order, whatever order the map
                    // holds them in. index + 1 gives the same one-based number that the grid
                    // shows.
                    s.correctionImages.toSortedMap().forEach { (index, image) ->
                        Text("프레임 ${index + 1} 교정 이미지")
                        Image(
                            bitmap = image.asImageBitmap(),
                            contentDescription = "교정 이미지 ${index + 1}",
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
            }

            // An error message stays in view, in any step, until 닫기 calls clearError.
            s.errorMessage?.let { message ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1f gives the message all the width the close button leaves, so a long
                    // message wraps instead of pushing the button off the row.
                    Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                    TextButton(onClick = { viewModel.clearError() }) { Text("닫기") }
                }
            }
        }
    }
}

/**
 * 프레임 썸네일 목록 (선택된 프레임은 테두리 + 체크)
 */
@Composable
private fun FrameGrid(frames: List<Bitmap>, selected: Set<Int>, onToggle: (Int) -> Unit) {
    // Frames are laid out four per row, so ten frames give rows of 4, 4 and 2.
    frames.chunked(4).forEachIndexed { row, chunk ->
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            chunk.forEachIndexed { col, frame ->
                val index = row * 4 + col
                // row * 4 + col recovers the position in frames, which is the value selected holds
                // and onToggle receives. For example, row 2, col 1 is index 9.
                val isSelected = index in selected
                // The cell click and the checkbox both send the same index to onToggle, so either
                // one flips the selection once.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .border(2.dp, if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent)
                        .clickable { onToggle(index) },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The height follows the frame's own ratio, so Crop fills the cell without
                    // trimming anything.
                    Image(
                        bitmap = frame.asImageBitmap(),
                        contentDescription = "프레임 ${index + 1}",
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(frame.width.toFloat() / frame.height.coerceAtLeast(1)),
                        contentScale = ContentScale.Crop
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = isSelected, onCheckedChange = { onToggle(index) })
                        Text("${index + 1}")
                    }
                }
            }
            // The short last row is padded with weighted empty boxes (two for a row of 2), so its
            // cells keep the same width as those in full rows.
            repeat(4 - chunk.size) { Box(modifier = Modifier.weight(1f)) }
        }
    }
}
