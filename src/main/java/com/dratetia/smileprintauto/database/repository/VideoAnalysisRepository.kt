/*
 * Stores and versions per-frame pose and coaching analyses of videos, and also gives access to
 * video metadata and AI prompt lookups through the app database's DAOs. A frame bitmap is hashed
 * with SHA-256, and the hash is used to look up an existing analysis row; if none is found, a new
 * PENDING row is inserted. Later calls fill in the MoveNet pose result, the coaching text and the
 * guide drawing. saveCoachingContent, saveGuideDrawingData and restoreVersion each copy the row's
 * current state into the history table before changing it. restoreVersion writes two history rows
 * around its update: a backup of the live state and a record of the restored state.
 */
package com.dratetia.smileprintauto.database.repository

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import com.dratetia.smileprintauto.database.AppDatabase
import com.dratetia.smileprintauto.database.dao.ExtractedFrameDao
import com.dratetia.smileprintauto.database.dao.PromptTemplateDao
import com.dratetia.smileprintauto.database.dao.VideoAnalysisDao
import com.dratetia.smileprintauto.database.dao.VideoAnalysisHistoryDao
import com.dratetia.smileprintauto.database.dao.VideoInfoDao
import com.dratetia.smileprintauto.database.entity.AnalysisStatus
import com.dratetia.smileprintauto.database.entity.ExtractionMode
import com.dratetia.smileprintauto.database.entity.PromptTemplate
import com.dratetia.smileprintauto.database.entity.PromptType
import com.dratetia.smileprintauto.database.entity.VideoAnalysis
import com.dratetia.smileprintauto.database.entity.VideoAnalysisHistory
import com.dratetia.smileprintauto.database.entity.VideoInfo
import com.dratetia.smileprintauto.video.PoseData

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * 비디오 분석 통합 Repository
 *
 * 모든 관련 DAO를 통합하여 비디오 분석 관련 데이터 처리
 * - VideoInfo: 비디오 메타데이터
 * - PromptTemplate: AI 프롬프트
 * - VideoAnalysis: 프레임별 분석 결과
 * - VideoAnalysisHistory: 버전 히스토리
 */
class VideoAnalysisRepository(context: Context) {

    /**
     * Every DAO below comes from this one database object, and the repository keeps no other state
     * beyond these references.
     */
    private val database = AppDatabase.getInstance(context)

    // DAOs
    private val videoInfoDao = database.videoInfoDao()
    private val promptDao = database.promptTemplateDao()
    private val analysisDao = database.videoAnalysisDao()
    private val historyDao = database.videoAnalysisHistoryDao()
    /**
     * Unlike the other DAOs, this one is public, so callers use extracted-frame queries directly
     * without a wrapper method here.
     */
    val extractedFrameDao = database.extractedFrameDao()

    // ==================== Video Info Operations ====================

    /**
     * Save video information
     * Returns the video ID
     */
    suspend fun saveVideoInfo(videoInfo: VideoInfo): Long {
        // Returns whatever the DAO insert returns and does not look for an existing row first;
        // checking with getVideoByPath or getVideoByHash before saving is left to the caller.
        return videoInfoDao.insert(videoInfo)
    }

    /**
     * Get video by file path
     */
    suspend fun getVideoByPath(filePath: String): VideoInfo? {
        return videoInfoDao.getByFilePath(filePath)
    }

    /**
     * Get video by file hash
     */
    suspend fun getVideoByHash(fileHash: String): VideoInfo? {
        return videoInfoDao.getByFileHash(fileHash)
    }

    /**
     * These query methods are not suspend functions; they pass back the DAO's Flow for the caller
     * to collect.
     */
    fun getAllVideos(): Flow<List<VideoInfo>> {
        return videoInfoDao.getAllVideos()
    }

    /**
     * The limit defaults to 10 and is passed to the DAO unchanged, with no check for zero or
     * negative values.
     */
    fun getRecentVideos(limit: Int = 10): Flow<List<VideoInfo>> {
        return videoInfoDao.getRecentVideos(limit)
    }

    fun searchVideosByTag(tag: String): Flow<List<VideoInfo>> {
        return videoInfoDao.searchByTag(tag)
    }

    fun searchVideosByKeyword(keyword: String): Flow<List<VideoInfo>> {
        return videoInfoDao.searchByKeyword(keyword)
    }

    // ==================== Prompt Operations ====================

    /**
     * Get active prompt by type
     */
    suspend fun getActivePrompt(type: PromptType): PromptTemplate? {
        // Returns null when the DAO finds no active prompt of this type.
        return promptDao.getActivePrompt(type)
    }

    /**
     * Increment prompt usage count
     */
    suspend fun incrementPromptUsage(promptId: Long) {
        // saveCoachingContent calls this and incrementPromptSuccess together, once each, for every
        // coaching text saved with a prompt id.
        return promptDao.incrementUsageCount(promptId)
    }

    /**
     * Increment prompt success count
     */
    suspend fun incrementPromptSuccess(promptId: Long) {
        return promptDao.incrementSuccessCount(promptId)
    }

    // ==================== Analysis Operations ====================

    /**
     * Get or create analysis for a frame
     *
     * 1. Check cache by frame hash
     * 2. If cached, return cached analysis
     * 3. If not cached, create new analysis
     *
     * Returns: Pair<VideoAnalysis, isCached>
     */
    suspend fun getOrCreateAnalysis(
        videoId: Long,
        playbackPositionMs: Long,
        frameNumber: Int,
        frameBitmap: Bitmap,
        extractionMode: ExtractionMode
    ): Pair<VideoAnalysis, Boolean> {
        // Calculate frame hash for cache lookup
        val frameHash = withContext(Dispatchers.IO) { calculateFrameHash(frameBitmap) }

        // Check cache
        val cached = analysisDao.getCachedAnalysisByFrameHash(frameHash)
        // The lookup uses only the hash, so the videoId, position, frame number and mode passed in
        // are not checked on a hit. The stored row is returned as is, paired with true.
        if (cached != null) {
            Log.d(TAG, "Cache HIT for frame at ${playbackPositionMs}ms (hash: $frameHash)")
            return Pair(cached, true)
        }

        Log.d(TAG, "Cache MISS for frame at ${playbackPositionMs}ms (hash: $frameHash)")

        // Create new analysis
        val newAnalysis = VideoAnalysis(
            videoId = videoId,
            playbackPositionMs = playbackPositionMs,
            frameNumber = frameNumber,
            frameHash = frameHash,
            extractionMode = extractionMode,
            status = AnalysisStatus.PENDING
        )

        // The new row starts as PENDING and is keyed by the same hash that the lookup above
        // searches on.
        val id = analysisDao.insert(newAnalysis)

        // 저장 후 실제 DB 데이터와 동일한 상태로 반환
        val savedAnalysis = analysisDao.getById(id) ?: newAnalysis.copy(analysisId = id)
        // If reading the row back by id returns null, the in-memory object is given the new id via
        // copy instead. It is paired with false to mark a cache miss.
        return Pair(savedAnalysis, false)
    }

    /**
     * Save MoveNet analysis result
     */
    suspend fun saveMoveNetResult(
        analysisId: Long,
        poseData: PoseData,
        modelVersion: String,
        durationMs: Long
    ) {
        // The pose is stored as the JSON text from toJson, and its confidence is passed to the DAO
        // as a separate value.
        val json = poseData.toJson()
        val confidence = poseData.confidence

        analysisDao.saveMoveNetResult(
            analysisId = analysisId,
            result = json,
            confidence = confidence,
            modelVersion = modelVersion,
            durationMs = durationMs
        )

        Log.d(TAG, "Saved MoveNet result for analysis $analysisId (confidence: ${poseData.confidence})")
    }

    /**
     * Save coaching content with history tracking
     */
    suspend fun saveCoachingContent(
        analysisId: Long,
        coachingContent: String,
        promptId: Long?
    ) {
        // Get current analysis for history tracking
        val current = analysisDao.getById(analysisId)
        // A missing row is only logged. The method returns without writing history or content, so
        // the caller gets no signal that anything failed.
        if (current == null) {
            Log.e(TAG, "Analysis not found: $analysisId")
            return
        }

        // Save current state to history BEFORE updating
        val history = VideoAnalysisHistory(
            analysisId = analysisId,
            versionNumber = current.currentVersion,
            movenetResult = current.movenetResult,
            coachingContent = current.coachingContent,
            guideImagePath = current.guideImagePath,
            guideDrawingData = current.guideDrawingData,
            isManuallyEdited = current.isManuallyEdited,
            changeReason = "AI 코칭 생성",
            changedBy = "AI",
            coachingPromptId = promptId
        )
        // History is inserted before the update so the snapshot holds the old content under the
        // old currentVersion. Swapping these two calls would archive the new text instead.
        historyDao.insert(history)

        // Update analysis
        analysisDao.saveCoachingContent(analysisId, coachingContent, promptId)

        // Update prompt stats
        if (promptId != null) {
            // Usage and success counts rise by one each, together, only when a prompt id is given.
            // A null promptId leaves prompt stats unchanged.
            incrementPromptUsage(promptId)
            incrementPromptSuccess(promptId)
        }

        // The logged version is the value read before the update, which is the version just
        // archived.
        Log.d(TAG, "Saved coaching content for analysis $analysisId (version ${current.currentVersion})")
    }

    /**
     * Save guide image and drawing data with history tracking
     */
    suspend fun saveGuideDrawingData(
        analysisId: Long,
        imagePath: String,
        drawingData: String,
        isManuallyEdited: Boolean,
        changeReason: String = "코치 편집",
        changedBy: String = "COACH"
    ) {
        // Get current analysis for history tracking
        val current = analysisDao.getById(analysisId)
        // Same not-found handling as saveCoachingContent: the error is logged and the method
        // returns with nothing written.
        if (current == null) {
            Log.e(TAG, "Analysis not found: $analysisId")
            return
        }

        // Save current state to history BEFORE updating
        val history = VideoAnalysisHistory(
            analysisId = analysisId,
            versionNumber = current.currentVersion,
            movenetResult = current.movenetResult,
            coachingContent = current.coachingContent,
            guideImagePath = current.guideImagePath,
            guideDrawingData = current.guideDrawingData,
            isManuallyEdited = current.isManuallyEdited,
            changeReason = changeReason,
            changedBy = changedBy,
            coachingPromptId = current.coachingPromptId
        )
        // changeReason and changedBy default to a coach edit, but callers can label the snapshot
        // differently. The prompt id is carried over from the current row.
        historyDao.insert(history)

        // Update analysis
        analysisDao.saveGuideData(analysisId, imagePath, drawingData, isManuallyEdited)

        // The "+1" in this message is computed from the value read earlier, not read back from the
        // updated row.
        Log.d(TAG, "Saved guide data for analysis $analysisId (version ${current.currentVersion} -> ${current.currentVersion + 1})")
    }

    /**
     * Restore a previous version
     */
    suspend fun restoreVersion(
        analysisId: Long,
        versionNumber: Int
    ): Boolean {
        // Find history record for this version
        val historyRecord = historyDao.getHistoryByVersion(analysisId, versionNumber)
        // Both lookups happen before any write, so a missing history version or a missing analysis
        // returns false with the database unchanged.
        if (historyRecord == null) {
            Log.e(TAG, "History not found: analysisId=$analysisId, version=$versionNumber")
            return false
        }

        // Get current analysis
        val current = analysisDao.getById(analysisId)
        if (current == null) {
            Log.e(TAG, "Analysis not found: $analysisId")
            return false
        }

        // Save current state to history before restoring
        historyDao.insert(VideoAnalysisHistory(
            analysisId = analysisId,
            versionNumber = current.currentVersion,
            movenetResult = current.movenetResult,
            coachingContent = current.coachingContent,
            guideImagePath = current.guideImagePath,
            guideDrawingData = current.guideDrawingData,
            isManuallyEdited = current.isManuallyEdited,
            changeReason = "버전 $versionNumber 복구 전 백업",
            changedBy = "SYSTEM",
            coachingPromptId = current.coachingPromptId
        ))

        // Restore to history version
        val restored = current.copy(
            movenetResult = historyRecord.movenetResult,
            coachingContent = historyRecord.coachingContent,
            coachingPromptId = historyRecord.coachingPromptId,
            guideImagePath = historyRecord.guideImagePath,
            guideDrawingData = historyRecord.guideDrawingData,
            isManuallyEdited = historyRecord.isManuallyEdited,
            currentVersion = current.currentVersion + 1,
            updatedAt = System.currentTimeMillis()
        )
        // Example: restoring version 2 while the row is at version 5 first archives the live state
        // as version 5. This update then writes the history-2 fields with currentVersion 6, and
        // the next insert records those fields as history version 6. updatedAt is stamped with the
        // current time.
        analysisDao.update(restored)

        // Save restore action to history
        historyDao.insert(VideoAnalysisHistory(
            analysisId = analysisId,
            versionNumber = restored.currentVersion,
            movenetResult = historyRecord.movenetResult,
            coachingContent = historyRecord.coachingContent,
            guideImagePath = historyRecord.guideImagePath,
            guideDrawingData = historyRecord.guideDrawingData,
            isManuallyEdited = historyRecord.isManuallyEdited,
            changeReason = "버전 $versionNumber 복구",
            changedBy = "SYSTEM",
            coachingPromptId = historyRecord.coachingPromptId
        ))

        // Returns true only after all three writes. They are separate DAO calls, and this method
        // does not wrap them in one transaction.
        Log.d(TAG, "Restored analysis $analysisId to version $versionNumber")
        return true
    }

    /**
     * Get all analyses for a video
     */
    fun getAnalysesByVideo(videoId: Long): Flow<List<VideoAnalysis>> {
        return analysisDao.getAnalysesByVideo(videoId)
    }

    /**
     * Get analyses in time range
     */
    suspend fun getAnalysesInRange(
        videoId: Long,
        startMs: Long,
        endMs: Long
    ): List<VideoAnalysis> {
        // startMs and endMs are passed to the DAO as given; whether the range ends are inclusive
        // depends on the DAO query.
        return analysisDao.getAnalysesInRange(videoId, startMs, endMs)
    }

    /**
     * Get version history for an analysis
     */
    fun getAnalysisHistory(analysisId: Long): Flow<List<VideoAnalysisHistory>> {
        return historyDao.getHistoriesByAnalysis(analysisId)
    }

    /**
     * Get previous version
     */
    suspend fun getPreviousVersion(
        analysisId: Long,
        currentVersion: Int
    ): VideoAnalysisHistory? {
        // The DAO works out which version comes before this one; null means none was found.
        return historyDao.getPreviousVersion(analysisId, currentVersion)
    }

    /**
     * Get next version
     */
    suspend fun getNextVersion(
        analysisId: Long,
        currentVersion: Int
    ): VideoAnalysisHistory? {
        // Like getPreviousVersion, this returns null when the DAO finds no later version.
        return historyDao.getNextVersion(analysisId, currentVersion)
    }

    // ==================== Utility Functions ====================

    /**
     * Calculate frame hash using SHA-256
     */
    private fun calculateFrameHash(bitmap: Bitmap): String {
        // Compressing to PNG is lossless, so two bitmaps get the same hash only when their PNG
        // output is byte-for-byte identical. The quality value 100 has no effect for PNG.
        // getOrCreateAnalysis runs this on Dispatchers.IO.
        val bytes = ByteArrayOutputStream().use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.toByteArray()
        }

        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(bytes)

        // Each of the 32 digest bytes becomes two lowercase hex digits, which gives a 64-character
        // string; for example, byte 0x0A becomes "0a".
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Get cache statistics
     */
    suspend fun getCacheStats(): CacheStats {
        val totalAnalyses = analysisDao.getAnalysisCount(0L)
        val cachedAnalyses = analysisDao.getCachedAnalysisCount()

        // The hit rate is cached divided by total as a Float; for example, 30 cached out of 120
        // gives 0.25. A total of 0 returns 0f instead of dividing by zero.
        return CacheStats(
            totalAnalyses = totalAnalyses,
            cachedAnalyses = cachedAnalyses,
            cacheHitRate = if (totalAnalyses > 0) {
                cachedAnalyses.toFloat() / totalAnalyses
            } else {
                0f
            }
        )
    }

    companion object {
        /**
         * Tag used for every Log call in this class.
         */
        private const val TAG = "VideoAnalysisRepository"
    }
}
