/*
 * Drives a frame-by-frame posture review: it loads stored extracted frames for a video, runs pose
 * detection on a chosen frame, asks Gemini for coaching text based on that pose, and draws a
 * skeleton guide image. Every result lands in one StateFlow of FrameAnalysisState that the UI
 * observes, and each step also writes its result back to the frame record, and for pose and
 * coaching to an analysis record through the repository. For one frame the steps must run in
 * order: analyzeWithMoveNet sets moveNetResult and currentAnalysisId, analyzeWithGemini needs
 * both, and generateCoachingGuide needs moveNetResult and geminiCoaching. Each step runs in a
 * viewModelScope coroutine and raises its own busy flag: isAnalyzing, isCoaching or
 * isGeneratingGuide.
 */
package com.dratetia.smileprintauto.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.database.entity.ExtractionMode
import com.dratetia.smileprintauto.database.entity.PromptType
import com.dratetia.smileprintauto.database.repository.VideoAnalysisRepository
import com.dratetia.smileprintauto.utils.PromptManager
import com.dratetia.smileprintauto.video.PoseData
import com.dratetia.smileprintauto.video.PoseDetectionManager
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Frame-by-Frame Analysis ViewModel
 *
 * @param application Application context
 */
class FrameAnalysisViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "FrameAnalysisVM"
    }

    /**
     * Each helper is built once from the application context and owned by this ViewModel for its
     * whole lifetime.
     */
    private val videoAnalysisRepository = VideoAnalysisRepository(application)
    private val poseDetectionManager = PoseDetectionManager(application)
    private val aiManager = AIManager(application)
    private val promptManager = PromptManager(application)

    /**
     * All state changes go through update with copy, so coroutines that finish at different times
     * only replace the fields they name.
     */
    private val _state = MutableStateFlow(FrameAnalysisState())
    val state: StateFlow<FrameAnalysisState> = _state.asStateFlow()

    /**
     * initialize is launched, not awaited, so nothing in this class waits for it before detectPose
     * is called.
     */
    init {
        // 포즈 감지 모델 초기화
        viewModelScope.launch {
            poseDetectionManager.initialize()
        }
    }

    /**
     * 키 프레임 로드
     */
    fun loadFrames(videoId: Long, frameIds: List<Long>) {
        // Any frameId whose getById returns null is dropped by mapNotNull, so frames can be
        // shorter than frameIds and all later indices refer to the loaded list. On an exception
        // the error is logged and state keeps its earlier values.
        viewModelScope.launch {
            try {
                // IDs로 프레임 로드
                val frames = frameIds.mapNotNull { frameId ->
                    videoAnalysisRepository.extractedFrameDao.getById(frameId)
                }

                // Earlier analysis results in state are cleared here, so the new frames start
                // without them.
                _state.update {
                    it.copy(
                        frames = frames,
                        currentFrameIndex = 0,
                        currentAnalysisId = null,
                        moveNetResult = null,
                        geminiCoaching = null,
                        guideImagePath = null
                    )
                }
                Log.d(TAG, "Loaded ${frames.size} frames for video $videoId")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load frames", e)
            }
        }
    }

    /**
     * 현재 프레임 설정
     */
    fun setCurrentFrame(index: Int) {
        // The index is stored even when it is out of range. In that case getOrNull gives null and
        // the result fields keep whatever values they had.
        _state.update { it.copy(currentFrameIndex = index) }

        // 저장된 분석 결과가 있으면 로드
        val frame = _state.value.frames.getOrNull(index)
        if (frame != null) {
            // Saved results are restored from the frame record. A null column clears the matching
            // state field, and stored MoveNet JSON is parsed back into PoseData.
            _state.update {
                it.copy(
                    currentAnalysisId = null,
                    moveNetResult = frame.movenetResult?.let { json ->
                        PoseData.fromJson(json)
                    },
                    geminiCoaching = frame.geminiCoaching,
                    guideImagePath = frame.guideImagePath
                )
            }
        }
    }

    /**
     * MoveNet으로 프레임 분석 (Cache 로직 적용)
     */
    fun analyzeWithMoveNet(frameIndex: Int) {
        // An index outside frames returns at once without touching state or the busy flag.
        val frame = _state.value.frames.getOrNull(frameIndex) ?: return

        viewModelScope.launch {
            try {
                // Every exit path below, including errors, resets isAnalyzing to false.
                _state.update { it.copy(isAnalyzing = true) }

                // 프레임 이미지 로드
                val bitmap = BitmapFactory.decodeFile(frame.framePath)
                if (bitmap == null) {
                    Log.e(TAG, "Failed to load frame image: ${frame.framePath}")
                    _state.update { it.copy(isAnalyzing = false) }
                    return@launch
                }

                // startTime is taken before the cache lookup, so the saved durationMs covers
                // getOrCreateAnalysis as well as detectPose.
                val startTime = System.currentTimeMillis()

                // 1. 캐시 확인 또는 새 분석 생성
                val (analysis, isCacheHit) = videoAnalysisRepository.getOrCreateAnalysis(
                    videoId = frame.videoId,
                    playbackPositionMs = frame.timestampMs,
                    frameNumber = frame.frameNumber,
                    frameBitmap = bitmap,
                    extractionMode = ExtractionMode.NORMAL
                )

                // 2. 캐시 HIT 시 기존 결과 재사용
                val poseData = if (isCacheHit && analysis.movenetResult != null) {
                    // Reuse needs both a cache hit and a stored result. A hit whose record has no
                    // movenetResult still runs detection and saves into that same analysisId.
                    Log.d(TAG, "Cache HIT: Reusing MoveNet result (confidence: ${analysis.movenetConfidence})")
                    PoseData.fromJson(analysis.movenetResult)
                } else {
                    // 3. 캐시 MISS: MoveNet 실행
                    Log.d(TAG, "Cache MISS: Running MoveNet analysis")
                    // detectPose can return null. Nothing is then saved to the analysis, and
                    // control reaches the branch that logs the null and clears isAnalyzing.
                    val detectedPose = poseDetectionManager.detectPose(bitmap)

                    if (detectedPose != null) {
                        // Example: start at 1000 ms and finish at 1450 ms, so 450 is stored as the
                        // duration.
                        val durationMs = System.currentTimeMillis() - startTime

                        // MoveNet 결과 저장
                        videoAnalysisRepository.saveMoveNetResult(
                            analysisId = analysis.analysisId,
                            poseData = detectedPose,
                            modelVersion = "MoveNet Thunder v4",
                            durationMs = durationMs
                        )
                    }

                    detectedPose
                }

                // On a hit or a miss the pose is also written to the frame record, so
                // setCurrentFrame can restore it later without running detection again.
                if (poseData != null) {
                    // 4. ExtractedFrame에도 저장
                    videoAnalysisRepository.extractedFrameDao.saveMoveNetResult(
                        frameId = frame.frameId,
                        result = poseData.toJson(),
                        confidence = poseData.confidence
                    )

                    // Setting currentAnalysisId here is what allows analyzeWithGemini to run for
                    // this frame.
                    _state.update {
                        it.copy(
                            currentAnalysisId = analysis.analysisId,
                            moveNetResult = poseData,
                            isAnalyzing = false
                        )
                    }
                    Log.d(TAG, "MoveNet analysis complete (confidence: ${poseData.confidence}, cached: $isCacheHit)")
                } else {
                    Log.e(TAG, "PoseData is null after detection")
                    _state.update { it.copy(isAnalyzing = false) }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to analyze with MoveNet", e)
                _state.update { it.copy(isAnalyzing = false) }
            }
        }
    }

    /**
     * Gemini로 AI 코칭 생성
     *
     * @param frameIndex Frame index
     */
    fun analyzeWithGemini(frameIndex: Int) {
        val frame = _state.value.frames.getOrNull(frameIndex) ?: return
        // Coaching needs a pose already in state. Without one the call returns silently and
        // isCoaching stays unchanged.
        val moveNetResult = _state.value.moveNetResult ?: return
        // currentAnalysisId is set only by analyzeWithMoveNet and is cleared by setCurrentFrame. So a frame
        // whose results were restored from the database still needs a MoveNet run before coaching
        // can be generated.
        val analysisId = _state.value.currentAnalysisId

        if (analysisId == null) {
            Log.e(TAG, "Cannot run Gemini coaching: analysisId is null (run MoveNet first)")
            return
        }

        viewModelScope.launch {
            try {
                // Every exit path below, including errors, resets isCoaching to false.
                _state.update { it.copy(isCoaching = true) }

                // 프레임 이미지 로드
                val bitmap = BitmapFactory.decodeFile(frame.framePath)
                if (bitmap == null) {
                    Log.e(TAG, "Failed to load frame image: ${frame.framePath}")
                    _state.update { it.copy(isCoaching = false) }
                    return@launch
                }

                // Active COACHING 프롬프트 로드
                val promptTemplate = videoAnalysisRepository.getActivePrompt(PromptType.COACHING)
                // Whether or not an active template exists, the prompt text is built by
                // promptManager from the pose JSON. The template only feeds the log line and the
                // promptId saved with the coaching, which is null when there is no template.
                val prompt = if (promptTemplate != null) {
                    Log.d(TAG, "Using prompt: ${promptTemplate.promptName} (v${promptTemplate.version})")
                    promptManager.formatPostureAnalysisPrompt(moveNetResult.toJson())
                } else {
                    Log.w(TAG, "No active coaching prompt found, using default")
                    promptManager.formatPostureAnalysisPrompt(moveNetResult.toJson())
                }

                // AIManager를 사용하여 Gemini 코칭 생성
                val coachingText = aiManager.analyzePostureWithGemini(
                    frame = bitmap,
                    poseData = moveNetResult.toJson(),
                    customPrompt = prompt
                )

                // Only the first 100 characters are logged, whatever the length of the coaching
                // text.
                Log.d(TAG, "Gemini coaching result: ${coachingText.take(100)}...")

                // 결과 저장
                videoAnalysisRepository.saveCoachingContent(
                    analysisId = analysisId,
                    coachingContent = coachingText,
                    promptId = promptTemplate?.promptId
                )

                // ExtractedFrame에도 저장
                videoAnalysisRepository.extractedFrameDao.saveGeminiCoaching(
                    frameId = frame.frameId,
                    coaching = coachingText
                )

                // Both saves, to the analysis and to the frame record, happen before this update.
                // If either throws, the catch clears isCoaching and geminiCoaching keeps its
                // earlier value.
                _state.update {
                    it.copy(
                        geminiCoaching = coachingText,
                        isCoaching = false
                    )
                }

                Log.d(TAG, "Gemini coaching complete (prompt: ${promptTemplate?.promptName})")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to analyze with Gemini", e)
                _state.update { it.copy(isCoaching = false) }
            }
        }
    }

    /**
     * 코칭 가이드 이미지 생성
     *
     * @param frameIndex Frame index
     */
    fun generateCoachingGuide(frameIndex: Int) {
        val frame = _state.value.frames.getOrNull(frameIndex) ?: return
        val moveNetResult = _state.value.moveNetResult ?: return
        // The coaching text is only a gate here; the drawing itself uses nothing but the pose
        // keypoints.
        if (_state.value.geminiCoaching == null) return

        viewModelScope.launch {
            try {
                // Every exit path below, including errors, resets isGeneratingGuide to false.
                _state.update { it.copy(isGeneratingGuide = true) }

                // 프레임 이미지 로드
                val originalBitmap = BitmapFactory.decodeFile(frame.framePath)
                if (originalBitmap == null) {
                    Log.e(TAG, "Failed to load frame image: ${frame.framePath}")
                    _state.update { it.copy(isGeneratingGuide = false) }
                    return@launch
                }

                // 스켈레톤 시각화
                val guideBitmap = drawSkeletonOnBitmap(originalBitmap, moveNetResult)

                // 가이드 이미지 저장
                val guideImagePath = saveGuideImage(guideBitmap, frame.videoId, frame.frameId)

                // 저장
                videoAnalysisRepository.extractedFrameDao.saveGuideImagePath(
                    frameId = frame.frameId,
                    imagePath = guideImagePath
                )

                // The path is persisted to the frame record before state changes, so a failure in
                // that save leaves guideImagePath unchanged.
                _state.update {
                    it.copy(
                        guideImagePath = guideImagePath,
                        isGeneratingGuide = false
                    )
                }

                Log.d(TAG, "Coaching guide generated: $guideImagePath")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to generate coaching guide", e)
                _state.update { it.copy(isGeneratingGuide = false) }
            }
        }
    }

    /**
     * Bitmap에 스켈레톤 그리기
     */
    private fun drawSkeletonOnBitmap(bitmap: Bitmap, poseData: PoseData): Bitmap {
        // decodeFile returns an immutable bitmap by default, and Canvas needs a mutable one.
        // Drawing on an ARGB_8888 copy also leaves the decoded input untouched.
        val mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(mutableBitmap)

        // Paint 설정
        val keypointPaint = Paint().apply {
            color = Color.RED
            style = Paint.Style.FILL
            strokeWidth = 8f
        }

        val bonePaint = Paint().apply {
            color = Color.BLUE
            style = Paint.Style.STROKE
            strokeWidth = 4f
        }

        // Keypoint x and y are used as fractions of the image size. For example, x = 0.5 on a
        // 640-pixel-wide frame lands at 320.
        val width = bitmap.width.toFloat()
        val height = bitmap.height.toFloat()

        // 뼈대 그리기 (관절 연결)
        val bonePairs = listOf(
            0 to 1,  // nose - left_eye
            0 to 2,  // nose - right_eye
            1 to 3,  // left_eye - left_ear
            2 to 4,  // right_eye - right_ear
            5 to 6,  // left_shoulder - right_shoulder
            5 to 7,  // left_shoulder - left_elbow
            7 to 9,  // left_elbow - left_wrist
            6 to 8,  // right_shoulder - right_elbow
            8 to 10, // right_elbow - right_wrist
            5 to 11, // left_shoulder - left_hip
            6 to 12, // right_shoulder - right_hip
            11 to 12,// left_hip - right_hip
            11 to 13,// left_hip - left_knee
            13 to 15,// left_knee - left_ankle
            12 to 14,// right_hip - right_knee
            14 to 16 // right_knee - right_ankle
        )

        // Ends are looked up by keypoint id, not by list position, so keypoint order does not
        // matter. A bone whose id is missing is skipped.
        bonePairs.forEach { (id1, id2) ->
            val k1 = poseData.keypoints.find { it.id == id1 }
            val k2 = poseData.keypoints.find { it.id == id2 }

            // Both ends must be strictly above 0.3. A keypoint at exactly 0.3 gets no bone and no
            // dot.
            if (k1 != null && k2 != null && k1.confidence > 0.3f && k2.confidence > 0.3f) {
                canvas.drawLine(
                    k1.x * width,
                    k1.y * height,
                    k2.x * width,
                    k2.y * height,
                    bonePaint
                )
            }
        }

        // 키포인트 그리기
        poseData.keypoints.forEach { keypoint ->
            if (keypoint.confidence > 0.3f) {
                val x = keypoint.x * width
                val y = keypoint.y * height
                // The radius is a fixed 10 pixels whatever the image size. Dots are drawn after
                // the bones, so they sit on top of the lines.
                canvas.drawCircle(x, y, 10f, keypointPaint)
            }
        }

        // Only the copy is returned, and the caller's bitmap is left as decoded.
        return mutableBitmap
    }

    /**
     * 가이드 이미지 저장
     */
    private fun saveGuideImage(bitmap: Bitmap, videoId: Long, frameId: Long): String {
        val context = getApplication<Application>()
        // Guides are grouped per video under the app's private files directory. mkdirs is harmless
        // when the folder already exists.
        val dir = File(context.filesDir, "guides/$videoId")
        dir.mkdirs()

        // The file name uses frameId, so regenerating a guide for the same frame overwrites its
        // earlier file and no other frame's.
        val file = File(dir, "guide_$frameId.jpg")
        // The stream is closed by use even if compress throws, and any exception propagates to the
        // catch in generateCoachingGuide. The image is written as JPEG at quality 90.
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        }

        // This absolute path is what gets stored on the frame record and exposed in state.
        return file.absolutePath
    }
}
