package com.dratetia.smileprintauto.viewmodel

import android.app.Application
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dratetia.smileprintauto.database.entity.VideoInfo
import com.dratetia.smileprintauto.database.repository.VideoAnalysisRepository
import com.dratetia.smileprintauto.video.VideoProcessingManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ✅ 동영상 선택 화면 ViewModel
 * 파일 선택기와 DB 연동을 통한 실제 동영상 관리
 */
class VideoSelectionViewModel(application: Application) :
    AndroidViewModel(application) {

    companion object {
        private const val TAG = "VideoSelectionVM"
    }

    private val videoAnalysisRepository = VideoAnalysisRepository(application)
    private val videoProcessingManager = VideoProcessingManager(application)

    // 최근 동영상 목록 (DB에서 로드)
    private val _recentVideos = MutableStateFlow<List<VideoInfo>>(emptyList())
    val recentVideos: StateFlow<List<VideoInfo>> = _recentVideos.asStateFlow()

    // 로딩 상태
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // 선택된 동영상
    private val _selectedVideo = MutableStateFlow<VideoInfo?>(null)
    val selectedVideo: StateFlow<VideoInfo?> = _selectedVideo.asStateFlow()

    // ✅ 새로 선택된 동영상 정보 (video_id 포함)
    private val _newlySelectedVideo = MutableStateFlow<Pair<Long, Uri>?>(null)
    val newlySelectedVideo: StateFlow<Pair<Long, Uri>?> = _newlySelectedVideo.asStateFlow()

    private var recentVideosJob: Job? = null

    /**
     * ✅ 최근 동영상 목록 로딩 (실제 DB에서)
     */
    fun loadRecentVideos() {
        recentVideosJob?.cancel()
        recentVideosJob = viewModelScope.launch {
            try {
                _isLoading.value = true

                // collect suspends while the flow stays open, so isLoading is cleared on each
                // emission rather than after the loop. Each call cancels the previous collector
                // before starting a new one in viewModelScope.
                videoAnalysisRepository.getRecentVideos(20).collect { videos ->
                    _recentVideos.value = videos
                    _isLoading.value = false
                    Log.d(TAG, "Loaded ${videos.size} recent videos")
                }
            } catch (e: CancellationException) {
                Log.d(TAG, "Video loading cancelled")
                // Rethrown so viewModelScope cancellation still ends the coroutine and is not
                // reported as a load failure.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load recent videos", e)
                _isLoading.value = false
            }
        }
    }

    /**
     * ✅ 사용자가 파일 선택기에서 동영상을 선택했을 때 호출
     */
    fun onVideoSelected(uri: Uri) {
        viewModelScope.launch {
            var reloading = false
            try {
                _isLoading.value = true

                // 동영상 메타데이터 추출
                val metadata = videoProcessingManager.getVideoMetadata(uri)

                // With null metadata nothing is saved and newlySelectedVideo keeps its previous
                // value.
                if (metadata != null) {
                    // DB에 저장
                    val videoId = saveVideoInfoToDatabase(uri, metadata)
                    Log.d(TAG, "Video saved with ID: $videoId")

                    // 선택된 동영상 정보 업데이트
                    _newlySelectedVideo.value = Pair(videoId, uri)

                    // 최근 동영상 목록 새로고침
                    loadRecentVideos()
                    reloading = true
                } else {
                    Log.e(TAG, "Failed to extract video metadata")
                }

            } catch (e: Exception) {
                Log.e(TAG, "Failed to process selected video", e)
            } finally {
                // Runs on success, failure and no-metadata alike; when a reload was started, the
                // reload clears the spinner once it has emitted.
                if (!reloading) _isLoading.value = false
            }
        }
    }

    /**
     * ✅ 동영상 정보를 DB에 저장
     */
    private suspend fun saveVideoInfoToDatabase(
        uri: Uri,
        metadata: com.dratetia.smileprintauto.video.VideoMetadata
    ): Long {
        // The URI string is the dedup key, so the same file reached through a different URI gets
        // its own row.
        val filePath = uri.toString()
        val fileName = uri.lastPathSegment ?: "unknown.mp4"

        // 이미 존재하는 동영상인지 확인
        val existingVideo = videoAnalysisRepository.getVideoByPath(filePath)
        // The existing id is returned as is, and the new metadata is not written to that row.
        if (existingVideo != null) {
            Log.d(TAG, "Video already exists: ${existingVideo.videoId}")
            return existingVideo.videoId
        }

        // 새로운 VideoInfo 엔터티 생성
        val videoInfo = VideoInfo(
            deviceId = Settings.Secure.getString(
                getApplication<Application>().contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: "unknown_device",
            filePath = filePath,
            fileName = fileName,
            fileSize = null,
            duration = metadata.duration,
            width = metadata.width,
            height = metadata.height,
            frameRate = metadata.frameRate
        )

        // DB에 저장하고 생성된 ID 반환
        return videoAnalysisRepository.saveVideoInfo(videoInfo)
    }

}
