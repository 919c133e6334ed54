/*
 * Lets a user pick a stretch of a video, then samples evenly spaced frames from it, saving each as
 * a JPEG file with a database row, and runs pose detection on single frames. Every public method
 * reads or replaces one immutable VideoAnalysisState in a StateFlow, so observers see each change.
 * loadVideo must succeed first: analyzeCropArea and extractFrames return at once while videoUri is
 * null, and updatePlaybackPosition does nothing without metadata. Long work runs in viewModelScope
 * coroutines, which are cancelled when the view model is cleared.
 */
package com.dratetia.smileprintauto.viewmodel

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dratetia.smileprintauto.database.entity.ExtractedFrameEntity
import com.dratetia.smileprintauto.database.repository.VideoAnalysisRepository
import com.dratetia.smileprintauto.video.PoseDetectionManager
import com.dratetia.smileprintauto.video.PostureAnalysisState
import com.dratetia.smileprintauto.video.VideoProcessingManager
import com.dratetia.smileprintauto.video.composables.CropInfo
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoAnalysisViewModel(application: Application) : AndroidViewModel(application) {
    private val videoProcessingManager = VideoProcessingManager(application)
    private val poseDetectionManager = PoseDetectionManager(application)
    private val videoAnalysisRepository = VideoAnalysisRepository(application)

    /**
     * Every write uses update with copy, which applies changes atomically, so fields set by
     * different coroutines are not lost.
     */
    private val _state = MutableStateFlow(VideoAnalysisState())
    val state: StateFlow<VideoAnalysisState> = _state.asStateFlow()

    companion object {
        private const val TAG = "VideoAnalysisVM"
    }

    /**
     * Initialization is launched asynchronously, and no other method waits for it to finish.
     */
    init {
        viewModelScope.launch {
            poseDetectionManager.initialize()
        }
    }

    fun loadVideo(uri: Uri, videoId: Long) {
        viewModelScope.launch {
            try {
                val metadata = videoProcessingManager.getVideoMetadata(uri)
                // When metadata is null or loading throws, the state stays as it was, so any
                // earlier video remains loaded.
                if (metadata != null) {
                    // The default range is the first ten seconds, or the whole clip if it is
                    // shorter: a 4200 ms video gives 0–4200, and a 25000 ms video gives 0–10000.
                    _state.update {
                        it.copy(
                            videoUri = uri,
                            videoId = videoId,
                            videoMetadata = metadata,
                            rangeStartMs = 0L,
                            rangeEndMs = metadata.duration.coerceAtMost(10000L)
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load video", e)
            }
        }
    }

    /**
     * Values are stored as given, so callers must keep startMs no greater than endMs and both
     * within the video.
     */
    fun setRange(startMs: Long, endMs: Long) {
        _state.update { it.copy(rangeStartMs = startMs, rangeEndMs = endMs) }
    }

    fun setFrameCount(count: Int) {
        _state.update { it.copy(frameCount = count) }
    }

    /**
     * 재생 위치 변경: 선택 범위가 그 위치에서 시작하도록 옮긴다 (길이 유지, 영상 끝에서 자름)
     */
    fun updatePlaybackPosition(positionMs: Long, frameNumber: Int) {
        val duration = _state.value.videoMetadata?.duration ?: return
        _state.update {
            // The range length is kept until it would pass the end. For 2000–7000 (length 5000) in
            // a 20000 ms video, position 18000 gives 18000–20000, and the next move uses the
            // shortened length of 2000.
            val length = it.rangeEndMs - it.rangeStartMs
            it.copy(rangeStartMs = positionMs, rangeEndMs = (positionMs + length).coerceAtMost(duration))
        }
        Log.d(TAG, "Playback position ${positionMs}ms (frame $frameNumber)")
    }

    fun analyzeCropArea(timeMs: Long, cropInfo: CropInfo?) {
        val uri = _state.value.videoUri ?: return

        viewModelScope.launch {
            try {
                // If no frame is returned, the coroutine ends and poseData keeps its old value.
                val frame = videoProcessingManager.getFrameAtTime(uri, timeMs) ?: return@launch

                // Pose is detected on the full frame; cropInfo is not applied.
                val poseData = poseDetectionManager.detectPose(frame)

                _state.update {
                    it.copy(poseData = poseData)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to analyze crop area", e)
            }
        }
    }

    fun extractFrames() {
        val uri = _state.value.videoUri ?: return
        val videoId = _state.value.videoId ?: return
        // The range and count are read once before launching, so later setRange or setFrameCount
        // calls do not change a running extraction.
        val startMs = _state.value.rangeStartMs
        val endMs = _state.value.rangeEndMs
        val frameCount = _state.value.frameCount

        viewModelScope.launch {
            try {
                _state.update { it.copy(isExtractingFrames = true, extractionProgress = 0f) }

                // Integer division: 0–10000 with 4 frames gives an interval of 2500 and times 0,
                // 2500, 5000 and 7500, so endMs itself is never sampled. A count of 0 throws
                // ArithmeticException, which the catch below handles.
                val interval = (endMs - startMs) / frameCount
                val frameIds = mutableListOf<Long>()

                for (i in 0 until frameCount) {
                    val timeMs = startMs + (i * interval)
                    val frame = videoProcessingManager.getFrameAtTime(uri, timeMs)

                    // Null frames are skipped, so they get no row and do not advance progress, but
                    // numbering still uses i + 1 and leaves gaps.
                    if (frame != null) {
                        val framePath = withContext(Dispatchers.IO) { saveFrameToFile(frame, videoId, i + 1) }

                        val entity = ExtractedFrameEntity(
                            videoId = videoId,
                            framePath = framePath,
                            timestampMs = timeMs,
                            frameNumber = i + 1,
                            width = frame.width,
                            height = frame.height
                        )

                        val frameId = videoAnalysisRepository.extractedFrameDao.insert(entity)
                        frameIds.add(frameId)

                        // After frame 3 of 4, progress is 0.75.
                        _state.update { it.copy(extractionProgress = (i + 1f) / frameCount) }
                        Log.d(TAG, "Extracted frame ${i + 1}/$frameCount at ${timeMs}ms")
                    }
                }

                _state.update {
                    it.copy(
                        isExtractingFrames = false,
                        extractedFrameIds = frameIds
                    )
                }

                Log.d(TAG, "Extraction complete: ${frameIds.size} frames")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to extract frames", e)
                // Files and rows saved before the failure remain, and extractedFrameIds keeps its
                // previous value.
                _state.update { it.copy(isExtractingFrames = false) }
            }
        }
    }

    private fun saveFrameToFile(bitmap: android.graphics.Bitmap, videoId: Long, frameNumber: Int): String {
        val context = getApplication<Application>()
        // Frames go to filesDir/frames/<videoId>/frame_<n>.jpg, so extracting again for the same
        // video overwrites files with the same numbers.
        val dir = java.io.File(context.filesDir, "frames/$videoId")
        dir.mkdirs()
        val file = java.io.File(dir, "frame_$frameNumber.jpg")

        // use closes the stream even if compress throws. Quality 90 is on the 0–100 JPEG scale.
        FileOutputStream(file).use { out ->
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out)
        }

        return file.absolutePath
    }

    /**
     * This copies the current values once. extractedFrameIds, extractionProgress and isExtractingFrames are not carried
     * over.
     */
    fun toPostureAnalysisState(): PostureAnalysisState {
        return PostureAnalysisState(
            selectedVideoUri = _state.value.videoUri,
            videoMetadata = _state.value.videoMetadata,
            rangeStartMs = _state.value.rangeStartMs,
            rangeEndMs = _state.value.rangeEndMs,
            frameCount = _state.value.frameCount,
            poseData = _state.value.poseData
        )
    }
}
