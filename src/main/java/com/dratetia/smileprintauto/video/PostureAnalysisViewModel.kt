package com.dratetia.smileprintauto.video

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.database.entity.VideoInfo
import com.dratetia.smileprintauto.database.repository.VideoAnalysisRepository
import com.dratetia.smileprintauto.repository.PointsRepository
import com.dratetia.smileprintauto.utils.PromptManager
import com.dratetia.smileprintauto.video.composables.CropInfo
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 영상 분석 기능의 ViewModel
 *
 * 상태 관리 및 비즈니스 로직을 담당
 */
class PostureAnalysisViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * These members are internal, not private, so other code in the same module can use the
     * managers and the repository and can write _state directly.
     */
    internal val videoProcessingManager = VideoProcessingManager(application)
    private val aiManager = AIManager(application)
    internal val poseDetectionManager = PoseDetectionManager(application)
    private val pointsRepository = PointsRepository(application)
    private val promptManager = PromptManager(application)
    internal val videoAnalysisRepository = VideoAnalysisRepository(application)
    /**
     * Every writer except reset goes through update, which reapplies its lambda to the latest
     * value if another write lands in between, so concurrent coroutines don't drop each other's
     * fields.
     */
    internal val _state = MutableStateFlow(PostureAnalysisState())
    val state: StateFlow<PostureAnalysisState> = _state.asStateFlow()

    companion object {
        private const val TAG = "PostureAnalysisVM"
        // Used twice per run: once per selected frame for the up-front balance check, and once per
        // successful image for the actual deduction.
        private const val POINTS_PER_CORRECTION_IMAGE = 100
    }

    init {
        // Initialization and the points load run in this order in one coroutine, and the points
        // still load when initialize returns false, which is only logged. Nothing in this class
        // waits for this coroutine, so a later call can reach poseDetectionManager before
        // initialize has returned.
        viewModelScope.launch {
            val poseManagerInitialized = poseDetectionManager.initialize()
            if (poseManagerInitialized) {
                Log.d(TAG, "PoseDetectionManager initialized successfully")
            } else {
                Log.w(TAG, "PoseDetectionManager initialization failed")
            }

            loadUserPoints()
        }
    }

    /**
     * 사용자 포인트 로드
     */
    private suspend fun loadUserPoints() {
        // A failure is only logged and userPoints keeps its previous value. This runs only from
        // init, so reset does not reload the points.
        try {
            val points = pointsRepository.getUserPoints()
            _state.update { it.copy(userPoints = points.points) }
            Log.d(TAG, "User points loaded: ${points.points}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load user points", e)
        }
    }

    /**
     * 드래그 선택 크롭 정보를 사용하여 원본 프레임에서 분석할 프레임을 추출
     */
    internal fun cropFrameFromDragSelect(originalFrame: Bitmap, cropInfo: CropInfo.DragSelect): Bitmap? {
        return try {
            val originalWidth = originalFrame.width
            val originalHeight = originalFrame.height

            // Ratios become pixels and are clamped: left and top to 0..size-1, right and bottom to
            // 1..size, so the region stays inside the bitmap. Example: width 1000 with leftRatio
            // 0.2 and rightRatio 0.7 gives 200 and 700, a crop 500 wide.
            val cropLeft = (cropInfo.leftRatio * originalWidth).toInt().coerceIn(0, originalWidth - 1)
            val cropTop = (cropInfo.topRatio * originalHeight).toInt().coerceIn(0, originalHeight - 1)
            val cropRight = (cropInfo.rightRatio * originalWidth).toInt().coerceIn(1, originalWidth)
            val cropBottom = (cropInfo.bottomRatio * originalHeight).toInt().coerceIn(1, originalHeight)

            val cropWidth = cropRight - cropLeft
            val cropHeight = cropBottom - cropTop

            // Reached when the start edge is at or past the end edge. For example, leftRatio 0.8
            // and rightRatio 0.3 give 800 and 300. The method returns null instead of passing a
            // non-positive size to createBitmap, which would throw.
            if (cropWidth <= 0 || cropHeight <= 0) {
                Log.e(TAG, "Invalid drag crop dimensions: ${cropWidth}x${cropHeight}")
                return null
            }

            Log.d(TAG, "Drag crop: ratio=(${cropInfo.leftRatio}, ${cropInfo.topRatio}, ${cropInfo.rightRatio}, ${cropInfo.bottomRatio})")
            Log.d(TAG, "Drag crop: pixels=($cropLeft, $cropTop, $cropRight, $cropBottom) = ${cropWidth}x${cropHeight}")

            Bitmap.createBitmap(
                originalFrame,
                cropLeft,
                cropTop,
                cropWidth,
                cropHeight
            )
        } catch (e: Exception) {
            // Any exception during cropping is logged and turned into null, so callers need only a
            // null check.
            Log.e(TAG, "Failed to crop frame from drag select", e)
            null
        }
    }

    /**
     * 줌 크롭 정보를 사용하여 원본 프레임에서 분석할 프레임을 추출
     */
    internal fun cropFrameFromZoom(originalFrame: Bitmap, cropInfo: CropInfo.Zoom): Bitmap? {
        return try {
            val scale = cropInfo.scale
            val offsetX = cropInfo.offsetX
            val offsetY = cropInfo.offsetY

            val originalWidth = originalFrame.width.toFloat()
            val originalHeight = originalFrame.height.toFloat()

            // The visible window is the frame size divided by scale. At scale 2, a 1000x800 frame
            // shows a 500x400 window.
            val visibleWidth = originalWidth / scale
            val visibleHeight = originalHeight / scale

            val centerX = originalWidth / 2f
            val centerY = originalHeight / 2f

            // Maps the pan offset onto a range where ±(scale-1)*size/2 is the pan limit. At scale
            // 2 and width 1000, offsetX -250 gives 0.5 and -500 gives 1. Positive offsets give
            // negative values, which move the window left or up. At scale 1 the divisor is 0, so
            // the result is NaN or infinite and the sums below become NaN.
            val normalizedX = -offsetX / ((scale - 1f) * originalWidth / 2f)
            val normalizedY = -offsetY / ((scale - 1f) * originalHeight / 2f)

            // Continuing the example: (1000-500)*0.5/2 = 125, so cropLeft = 500-250+125 = 375 and
            // cropRight = 875. A normalized value of 1 puts the window flush with the right edge,
            // from 500 to 1000.
            val offsetPixelX = (originalWidth - visibleWidth) * normalizedX / 2f
            val offsetPixelY = (originalHeight - visibleHeight) * normalizedY / 2f

            // NaN passes through coerceIn unchanged and toInt maps it to 0. At scale 1 the crop
            // therefore starts at 0,0, and right and bottom, built from the full visible size,
            // reach the frame edges, so the whole frame is returned.
            val cropLeft = (centerX - visibleWidth / 2f + offsetPixelX)
                .coerceIn(0f, originalWidth - 1f).toInt()
            val cropTop = (centerY - visibleHeight / 2f + offsetPixelY)
                .coerceIn(0f, originalHeight - 1f).toInt()
            // Right and bottom are derived from the already clamped, truncated left and top plus
            // the visible size. A window pushed past an edge is therefore cut short rather than
            // shifted back. Example: a normalized value of 2 puts left at 750 and right at 1250,
            // clamped to 1000, so the crop is 250 wide instead of 500.
            val cropRight = (cropLeft + visibleWidth)
                .coerceIn(1f, originalWidth).toInt()
            val cropBottom = (cropTop + visibleHeight)
                .coerceIn(1f, originalHeight).toInt()

            val cropWidth = cropRight - cropLeft
            val cropHeight = cropBottom - cropTop

            // Reachable when scale exceeds the frame size. The visible width is then under one
            // pixel, right truncates back to left, and the width is 0.
            if (cropWidth <= 0 || cropHeight <= 0) {
                Log.e(TAG, "Invalid crop dimensions: ${cropWidth}x${cropHeight}")
                return null
            }

            Log.d(TAG, "Cropping frame: scale=$scale, offset=($offsetX, $offsetY)")
            Log.d(TAG, "Crop region: ($cropLeft, $cropTop, $cropRight, $cropBottom) = ${cropWidth}x${cropHeight}")

            Bitmap.createBitmap(
                originalFrame,
                cropLeft,
                cropTop,
                cropWidth,
                cropHeight
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to crop frame", e)
            null
        }
    }

    /**
     * 영상 선택
     */
    fun onVideoSelected(uri: Uri) {
        // Clears any old error and raises isLoadingMetadata before the metadata call so the UI can
        // show loading. If loading fails, the step does not change.
        viewModelScope.launch {
            _state.update {
                it.copy(
                    selectedVideoUri = uri,
                    isLoadingMetadata = true,
                    errorMessage = null
                )
            }

            // On null metadata the coroutine ends here with the flag cleared, while
            // selectedVideoUri already holds the new uri.
            val metadata = videoProcessingManager.getVideoMetadata(uri)
            if (metadata == null) {
                _state.update {
                    it.copy(
                        isLoadingMetadata = false,
                        errorMessage = "비디오를 로드할 수 없습니다"
                    )
                }
                return@launch
            }

            // DB에 비디오 정보 저장
            val currentVideoId = saveVideoInfoToDatabase(uri, metadata)

            // The initial range is capped at 10 s. A 25 s video starts with a range of 0..10000
            // ms, a 4 s one with 0..4000.
            val endTime = metadata.duration.coerceAtMost(10_000L)
            // currentVideoId is -1 here when saving failed, and the step still advances to range
            // selection.
            _state.update {
                it.copy(
                    videoMetadata = metadata,
                    currentVideoId = currentVideoId,
                    currentStep = AnalysisStep.SELECT_RANGE,
                    rangeStartMs = 0L,
                    rangeEndMs = endTime,
                    isLoadingMetadata = false
                )
            }

            // The thumbnail is fetched after isLoadingMetadata is cleared and the step has moved to
            // SELECT_RANGE. The range screen can show before videoThumbnail is set.
            val thumbnail = videoProcessingManager.generateThumbnail(uri)
            _state.update { it.copy(videoThumbnail = thumbnail) }

            Log.d(TAG, "Video saved to DB with ID: $currentVideoId")
        }
    }

    /**
     * 비디오 정보를 DB에 저장
     * @return 저장된 video ID (저장 실패 시 -1)
     */
    private suspend fun saveVideoInfoToDatabase(uri: Uri, metadata: VideoMetadata): Long {
        return try {
            // The uri string is the lookup key. Selecting the same uri again returns the existing
            // row's ID instead of inserting a second row.
            val filePath = uri.toString()
            val fileName = uri.lastPathSegment ?: "unknown.mp4"

            val existingVideo = videoAnalysisRepository.getVideoByPath(filePath)
            if (existingVideo != null) {
                Log.d(TAG, "Video already exists in DB with ID: ${existingVideo.videoId}")
                return existingVideo.videoId
            }

            // If the ANDROID_ID lookup returns null, a fixed placeholder string is used instead.
            val deviceId = Settings.Secure.getString(
                getApplication<Application>().contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: "unknown_device"

            // 0L is passed as the first argument of the new row. The ID used afterwards is the one
            // saveVideoInfo returns.
            val videoInfo = VideoInfo(
                0L,
                deviceId,
                filePath,
                fileName,
                null,
                null,
                metadata.duration,
                metadata.width,
                metadata.height,
                metadata.frameRate,
                null,
                null,
                null
            )

            val savedId = videoAnalysisRepository.saveVideoInfo(videoInfo)
            Log.d(TAG, "Saved video info to DB: $fileName (ID: $savedId)")
            savedId
        } catch (e: Exception) {
            // Any failure, including one in the lookup, yields -1, and onVideoSelected stores that
            // as currentVideoId without checking it.
            Log.e(TAG, "Failed to save video info to DB", e)
            -1L
        }
    }

    /**
     * 시작 시간 선택
     */
    fun onStartTimeSelected(startMs: Long) {
        // Stores the value as given, with no clamping against the range end or the duration,
        // unlike adjustStartTime.
        _state.update { it.copy(rangeStartMs = startMs) }
    }

    /**
     * 시작 시간 미세 조정
     */
    fun adjustStartTime(deltaMs: Long) {
        val currentStart = _state.value.rangeStartMs
        val maxDuration = _state.value.videoMetadata?.duration ?: 0L
        // The new start is clamped to 0..min(duration, rangeEndMs). Without metadata, the upper
        // bound is 0, so the start stays at 0.
        val maxStart = minOf(maxDuration, _state.value.rangeEndMs).coerceAtLeast(0L)
        // Example with duration 30000 and end 5000: start 2000 plus 4000 becomes 5000, and start
        // 2000 minus 3000 becomes 0. The coerceAtLeast above keeps coerceIn from throwing if
        // rangeEndMs were negative.
        val newStart = (currentStart + deltaMs).coerceIn(0L, maxStart)
        _state.update { it.copy(rangeStartMs = newStart) }
    }

    /**
     * 프레임 추출 개수 선택
     */
    fun onFrameCountSelected(count: Int) {
        // Stored without any range check.
        _state.update { it.copy(frameCount = count) }
    }

    /**
     * 추출 모드 선택
     */
    fun onExtractionModeSelected(mode: FrameExtractionMode) {
        _state.update { it.copy(extractionMode = mode) }
    }

    /**
     * 시간 범위 선택
     */
    fun onRangeSelected(startMs: Long, endMs: Long) {
        // Neither bound is checked here, so the start may end up after the end.
        _state.update {
            it.copy(
                rangeStartMs = startMs,
                rangeEndMs = endMs
            )
        }
    }

    /**
     * 미리보기 프레임 업데이트
     */
    fun updatePreviewFrame(timeMs: Long) {
        // Without a selected video, nothing is launched.
        val uri = _state.value.selectedVideoUri ?: return

        // Each call launches its own coroutine without cancelling earlier ones. During rapid
        // scrubbing, the frame that finishes last is shown, not necessarily the one requested
        // last. The preview overwrites videoThumbnail, and a null frame leaves the previous image
        // in place.
        viewModelScope.launch {
            try {
                val previewFrame = videoProcessingManager.getFrameAtTime(uri, timeMs)
                if (previewFrame != null) {
                    _state.update { it.copy(videoThumbnail = previewFrame) }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to update preview frame at $timeMs", e)
            }
        }
    }

    /**
     * 현재 재생 중인 영상 프레임 분석
     */
    fun analyzeCurrentFrame(timeMs: Long, cropInfo: CropInfo? = null) {
        // Both a uri and metadata must be present. Otherwise the call returns silently with no
        // error message.
        val uri = _state.value.selectedVideoUri ?: return
        _state.value.videoMetadata ?: return

        viewModelScope.launch {
            // Delegates to the three-argument overload, passing the uri read from state before the
            // launch.
            analyzeCurrentFrame(timeMs, cropInfo, uri)
        }
    }

    /**
     * 범위 확정 후 프레임 추출 단계로 이동
     */
    fun onRangeConfirmed() {
        // The step changes before extraction is launched, so the extraction screen appears while
        // frames are still being produced.
        _state.update { it.copy(currentStep = AnalysisStep.EXTRACT_FRAMES) }
        extractFrames()
    }

    /**
     * 선택된 범위에서 프레임 추출
     */
    private fun extractFrames() {
        viewModelScope.launch {
            extractFramesTask()
        }
    }

    /**
     * 프레임 선택/해제 토글
     */
    fun toggleFrameSelection(index: Int) {
        // The toggle runs inside update, which may rerun its lambda if another write races, so a
        // log line can appear twice. The set is copied, never changed in place, so the StateFlow
        // sees a new value.
        _state.update { currentState ->
            val newSelected = currentState.selectedFramesForAnalysis.toMutableSet()
            if (newSelected.contains(index)) {
                newSelected.remove(index)
                Log.d(TAG, "Frame $index deselected")
            } else {
                newSelected.add(index)
                Log.d(TAG, "Frame $index selected")
            }
            currentState.copy(selectedFramesForAnalysis = newSelected)
        }
    }

    /**
     * 모든 프레임 선택
     */
    fun selectAllFrames() {
        _state.update { currentState ->
            val allIndices = currentState.extractedFrames.indices.toSet()
            Log.d(TAG, "All frames selected: ${allIndices.size}")
            currentState.copy(selectedFramesForAnalysis = allIndices)
        }
    }

    /**
     * 모든 프레임 선택 해제
     */
    fun deselectAllFrames() {
        Log.d(TAG, "All frames deselected")
        _state.update { currentState ->
            currentState.copy(selectedFramesForAnalysis = emptySet())
        }
    }

    /**
     * 선택된 프레임들로 AI 분석 시작
     */
    fun startAnalysis() {
        // This is a snapshot read outside update. The emptiness check and the step change are
        // separate writes.
        val currentState = _state.value

        // Only the emptiness of the selection is checked here. analyzePose takes the middle one of
        // the selected frames.
        if (currentState.selectedFramesForAnalysis.isEmpty()) {
            _state.update { it.copy(errorMessage = "분석할 프레임을 선택해주세요") }
            return
        }

        // The step moves to ANALYZE_POSE before the pose coroutine starts, and it stays there if
        // detection fails.
        _state.update { it.copy(currentStep = AnalysisStep.ANALYZE_POSE) }
        analyzePose()
    }

    /**
     * 동작 분석 수행 (로컬 MoveNet)
     */
    fun analyzePose() {
        viewModelScope.launch {
            // Frames and IDs are read once at the start. IDs are looked up with the same index as
            // frames, so the two lists must stay aligned.
            val extractedFrames = _state.value.extractedFrames
            val analysisIds = _state.value.extractedFrameAnalysisIds

            if (extractedFrames.isEmpty()) {
                _state.update { it.copy(errorMessage = "분석할 프레임이 없습니다") }
                return@launch
            }

            _state.update {
                it.copy(
                    isAnalyzing = true,
                    analysisProgress = 0f
                )
            }

            try {
                // The middle one of the selected frames is analysed: 5 selected give the third, and 4
                // give the third as well. With none selected, the middle of all frames is taken.
                val analysisFrameIndex = _state.value.analysisFrameIndex
                // An index outside the list throws here and ends in the catch below as an analysis
                // failure message carrying the exception text.
                val analysisFrame = extractedFrames[analysisFrameIndex]

                // A missing entry is mapped to -1 and treated as absent, so a stored ID of -1 is
                // rejected the same way.
                val analysisId = analysisIds.getOrNull(analysisFrameIndex) ?: -1L
                if (analysisId == -1L) {
                    Log.e(TAG, "No analysis ID for frame $analysisFrameIndex")
                    _state.update {
                        it.copy(
                            isAnalyzing = false,
                            errorMessage = "분석 ID를 찾을 수 없습니다"
                        )
                    }
                    return@launch
                }

                videoAnalysisRepository.getAnalysesByVideo(_state.value.currentVideoId!!).toString()

                // The measured time covers only detectPose, not the DB save, and is stored as
                // durationMs.
                val startTime = System.currentTimeMillis()

                Log.d(TAG, "Detecting pose with MoveNet...")

                val poseData = poseDetectionManager.detectPose(analysisFrame)

                val processingTime = System.currentTimeMillis() - startTime

                // The result is saved before the state shows it. If the save throws, the catch
                // reports failure and poseData is not set.
                if (poseData != null) {
                    Log.d(TAG, "Pose detected: ${poseData.keypoints.size} keypoints, confidence: ${poseData.confidence}")
                    Log.d(TAG, "Pose JSON:\n${poseData.toJson()}")

                    // DB에 MoveNet 분석 결과 저장
                    videoAnalysisRepository.saveMoveNetResult(
                        analysisId = analysisId,
                        poseData = poseData,
                        modelVersion = "movenet_thunder_1.0",
                        durationMs = processingTime
                    )
                    Log.d(TAG, "Saved MoveNet result to DB (analysis_id=$analysisId)")

                    _state.update {
                        it.copy(
                            currentStep = AnalysisStep.SHOW_RESULTS,
                            isAnalyzing = false,
                            poseData = poseData,
                            analysisProgress = 1f
                        )
                    }
                    return@launch
                } else {
                    Log.w(TAG, "Pose detection failed")
                    // On a null result, isAnalyzing is cleared but the step stays at ANALYZE_POSE.
                    _state.update {
                        it.copy(
                            isAnalyzing = false,
                            errorMessage = "포즈 감지 실패"
                        )
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "Pose analysis failed", e)
                _state.update {
                    it.copy(
                        isAnalyzing = false,
                        errorMessage = "동작 분석 실패: ${e.message}"
                    )
                }
            }
        }
    }

    /**
     * Gemini 기본 분석 (로컬 분석 결과 + 이미지)
     */
    fun analyzeWithGemini() {
        viewModelScope.launch {
            val extractedFrames = _state.value.extractedFrames
            val analysisIds = _state.value.extractedFrameAnalysisIds
            // Like analyzePose, this ignores selectedFramesForAnalysis and only requires that
            // frames exist.
            if (extractedFrames.isEmpty()) {
                _state.update { it.copy(errorMessage = "분석할 프레임이 없습니다") }
                return@launch
            }

            _state.update {
                it.copy(
                    isAnalyzing = true,
                    analysisProgress = 0f
                )
            }

            try {
                // The same frame as analyzePose is taken, so both results are saved under the same
                // analysisId.
                val analysisFrameIndex = _state.value.analysisFrameIndex
                val analysisFrame = extractedFrames[analysisFrameIndex]

                val analysisId = analysisIds.getOrNull(analysisFrameIndex) ?: -1L
                if (analysisId == -1L) {
                    Log.e(TAG, "No analysis ID for frame $analysisFrameIndex")
                    _state.update {
                        it.copy(
                            isAnalyzing = false,
                            errorMessage = "분석 ID를 찾을 수 없습니다"
                        )
                    }
                    return@launch
                }

                // poseData comes from state, so running analyzePose first adds its JSON to the
                // prompt. Without it, a prompt without pose data is used. When present, the JSON
                // is passed both inside the prompt and separately as poseData.
                val poseData = _state.value.poseData

                Log.d(TAG, "Analyzing posture with Gemini...")
                val prompt = if (poseData != null) {
                    promptManager.formatPostureAnalysisPrompt(poseData.toJson())
                } else {
                    promptManager.getPostureAnalysisPrompt(hasPoseData = false)
                }
                Log.d(TAG, "Using posture analysis prompt: $prompt")
                val coachingMessage = aiManager.analyzePostureWithGemini(
                    frame = analysisFrame,
                    poseData = poseData?.toJson(),
                    customPrompt = prompt
                )
                Log.d(TAG, "Analysis complete: ${coachingMessage.take(100)}...")

                // 코칭 콘텐츠를 DB에 저장
                videoAnalysisRepository.saveCoachingContent(
                    analysisId = analysisId,
                    coachingContent = coachingMessage,
                    promptId = null,
                )
                Log.d(TAG, "Saved coaching content to DB (analysis_id=$analysisId)")

                // poseData is kept in the copy, so the pose result and the coaching text can be
                // shown together.
                _state.update {
                    it.copy(
                        currentStep = AnalysisStep.SHOW_RESULTS,
                        isAnalyzing = false,
                        geminiAnalysisResult = coachingMessage,
                        analysisProgress = 1f
                    )
                }

            } catch (e: Exception) {
                Log.e(TAG, "Gemini analysis failed", e)
                _state.update {
                    it.copy(
                        isAnalyzing = false,
                        errorMessage = "Gemini 분석 실패: ${e.message}"
                    )
                }
            }
        }
    }

    /**
     * Claude 심층 분석
     */
    fun runDeepAnalysis() {
        viewModelScope.launch {
            val extractedFrames = _state.value.extractedFrames

            // Unlike the other analyses, an empty frame list ends silently here, without setting
            // errorMessage or isDeepAnalyzing.
            if (extractedFrames.isEmpty()) {
                return@launch
            }

            _state.update { it.copy(isDeepAnalyzing = true) }

            try {
                val analysisFrame = extractedFrames[extractedFrames.size / 2]

                val deepAnalysis = "Claude 심층 분석 기능은 구현 예정입니다."

                _state.update {
                    it.copy(
                        isDeepAnalyzing = false,
                        claudeAnalysisResult = deepAnalysis
                    )
                }

            } catch (e: Exception) {
                Log.e(TAG, "Deep analysis failed", e)
                _state.update {
                    it.copy(
                        isDeepAnalyzing = false,
                        errorMessage = "심층 분석 실패: ${e.message}"
                    )
                }
            }
        }
    }

    /**
     * 교정 이미지 생성용 프레임 선택 토글
     */
    fun toggleCorrectionFrameSelection(frameIndex: Int) {
        // Set plus and minus produce a new set. frameIndex is not checked against extractedFrames.
        _state.update { currentState ->
            val currentSelected = currentState.selectedFramesForCorrection
            val newSelected = if (frameIndex in currentSelected) {
                currentSelected - frameIndex
            } else {
                currentSelected + frameIndex
            }
            currentState.copy(selectedFramesForCorrection = newSelected)
        }
    }

    /**
     * 포인트 충전 (수동)
     */
    fun chargePoints(amount: Int) {
        viewModelScope.launch {
            try {
                // There are two failure paths. A failed Result sets the message from its
                // exception, and an exception thrown by the call itself is caught below with the
                // same message prefix.
                val result = pointsRepository.chargePoints(
                    amount = amount,
                    description = "수동 포인트 충전"
                )

                // getOrThrow cannot throw in this branch because isSuccess was checked first.
                if (result.isSuccess) {
                    val newPointsResult = result.getOrThrow()
                    _state.update { it.copy(userPoints = newPointsResult.points) }
                    Log.d(TAG, "Points charged successfully: ${newPointsResult.points}")
                } else {
                    result.exceptionOrNull()?.let { error ->
                        Log.e(TAG, "Failed to charge points", error)
                        _state.update {
                            it.copy(errorMessage = "포인트 충전 실패: ${error.message}")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to charge points", e)
                _state.update {
                    it.copy(errorMessage = "포인트 충전 실패: ${e.message}")
                }
            }
        }
    }

    /**
     * 선택된 프레임들의 교정 이미지 생성 (병렬 처리, 포인트 차감)
     */
    fun generateCorrectionImagesForSelectedFrames() {
        viewModelScope.launch {
            // The selection is read once at launch, so toggles made during generation don't affect
            // this run.
            val selectedIndices = _state.value.selectedFramesForCorrection

            if (selectedIndices.isEmpty()) {
                _state.update {
                    it.copy(errorMessage = "가이드를 생성할 프레임을 선택해주세요")
                }
                return@launch
            }

            // Example: 3 frames require 300 points. The check asks the repository, but the message
            // shows userPoints from state, which can differ if state wasn't refreshed.
            val requiredPoints = selectedIndices.size * POINTS_PER_CORRECTION_IMAGE
            val hasEnough = pointsRepository.hasEnoughPoints(requiredPoints)

            if (!hasEnough) {
                _state.update {
                    it.copy(errorMessage = "포인트가 부족합니다. (필요: $requiredPoints, 보유: ${_state.value.userPoints})")
                }
                return@launch
            }

            // isGeneratingImage is raised only after both checks have passed.
            _state.update { it.copy(isGeneratingImage = true) }

            try {
                val frames = _state.value.extractedFrames

                // 병렬로 교정 이미지 생성
                val deferredResults = selectedIndices.map { frameIndex ->
                    async(block = correctionTask(frameIndex, frames))
                }

                val results = deferredResults.awaitAll()
                // Only successes are charged. With 3 selected and 2 succeeding, 200 points are
                // deducted, not the 300 checked above.
                val successCount = results.count { it != null }

                if (successCount > 0) {
                    val pointsToDeduct = successCount * POINTS_PER_CORRECTION_IMAGE
                    val deductResult = pointsRepository.usePoints(
                        amount = pointsToDeduct,
                        description = "코칭 가이드 생성 (${successCount}개)",
                        relatedId = "correction_${System.currentTimeMillis()}"
                    )

                    // A failed deduction is neither reported nor reflected in state, and the
                    // images are still added below.
                    if (deductResult.isSuccess) {
                        val newPointsResult = deductResult.getOrThrow()
                        _state.update { it.copy(userPoints = newPointsResult.points) }
                        Log.d(TAG, "Points deducted: $pointsToDeduct, remaining: ${newPointsResult.points}")
                    }
                }

                // New images are merged with map plus, so a regenerated frame replaces its older
                // image under the same index.
                val newImages = results.filterNotNull().associate { it.first to it.second }

                _state.update { currentState ->
                    currentState.copy(
                        isGeneratingImage = false,
                        generatingImageIndex = null,
                        correctionImages = currentState.correctionImages + newImages
                    )
                }

                Log.d(TAG, "Generated $successCount/${selectedIndices.size} coaching guides")

            } catch (e: Exception) {
                Log.e(TAG, "Failed to generate coaching guides", e)
                _state.update {
                    it.copy(
                        isGeneratingImage = false,
                        generatingImageIndex = null,
                        errorMessage = "코칭 가이드 생성 실패: ${e.message}"
                    )
                }
            }
        }
    }

    /**
     * 단일 프레임의 교정 이미지 생성 (코루틴 작업용)
     */
    internal suspend fun generateSingleCorrectionImage(frameIndex: Int, bitmap: Bitmap?): Pair<Int, Bitmap>? {
        // A null bitmap returns null at once, without touching generatingImageIndex.
        val frame = bitmap ?: return null

        try {
            // With several tasks running in parallel, this field holds whichever frame set it
            // last. It is not cleared here; the caller resets it to null.
            _state.update { it.copy(generatingImageIndex = frameIndex) }

            // A null result and an exception both come back as null, which the caller counts as a
            // failure and does not charge for.
            val correctionBitmap = aiManager.generateCorrectionImage(frame)
            if (correctionBitmap != null) {
                Log.d(TAG, "Coaching guide generated for frame $frameIndex")
                return Pair(frameIndex, correctionBitmap)
            } else {
                Log.w(TAG, "Failed to generate coaching guide for frame $frameIndex")
                return null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error generating coaching guide for frame $frameIndex", e)
            return null
        }
    }

    /**
     * 오류 메시지 초기화
     */
    fun clearError() {
        _state.update { it.copy(errorMessage = null) }
    }

    /**
     * 범위 선택 단계로 돌아가기
     */
    fun goBackToRangeSelection() {
        // Only frames and the analysis selection are cleared. extractedFrameAnalysisIds, poseData,
        // both analysis results, the correction selection and the correction images keep their
        // values.
        _state.update {
            it.copy(
                currentStep = AnalysisStep.SELECT_RANGE,
                extractedFrames = emptyList(),
                selectedFramesForAnalysis = emptySet()
            )
        }
    }

    /**
     * 상태 초기화
     */
    fun reset() {
        // Replaces the whole state with defaults in one assignment, including userPoints, which
        // nothing here reloads afterwards. Coroutines still running can write into the new state.
        _state.value = PostureAnalysisState()
    }
}
