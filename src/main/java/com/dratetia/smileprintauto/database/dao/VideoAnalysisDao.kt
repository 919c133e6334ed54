/*
 * Stores per-frame analysis rows of a video in video_analyses, keyed by analysisId and found
 * within a video by positionMs or frameNumber. A row is inserted first, then moved between states
 * with updateStatus. It is filled in piece by piece by saveMoveNetResult, saveCoachingContent and
 * saveGuideData, and each of these touches only its own columns plus updatedAt. updateStatus
 * defaults errorMessage to null, so a call without a message clears any earlier error text.
 */
package com.dratetia.smileprintauto.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.dratetia.smileprintauto.database.entity.AnalysisStatus
import com.dratetia.smileprintauto.database.entity.VideoAnalysis
import kotlinx.coroutines.flow.Flow

/**
 * 비디오 분석 데이터 액세스 객체
 */
@Dao
interface VideoAnalysisDao {

    /**
     * Ordered by positionMs, not frameNumber, and Room emits the list again whenever
     * video_analyses changes.
     */
    @Query("SELECT * FROM video_analyses WHERE videoId = :videoId ORDER BY positionMs ASC")
    fun getAnalysesByVideo(videoId: Long): Flow<List<VideoAnalysis>>

    /**
     * Matches the literal text 'COMPLETED', so it finds only rows whose status column holds
     * exactly that string.
     */
    @Query("SELECT * FROM video_analyses WHERE videoId = :videoId AND status = 'COMPLETED' ORDER BY positionMs ASC")
    fun getCompletedAnalysesByVideo(videoId: Long): Flow<List<VideoAnalysis>>

    /**
     * Needs an exact millisecond match, so a position even one ms off returns null.
     */
    @Query("SELECT * FROM video_analyses WHERE videoId = :videoId AND positionMs = :positionMs LIMIT 1")
    suspend fun getAnalysisByPosition(videoId: Long, positionMs: Long): VideoAnalysis?

    @Query("SELECT * FROM video_analyses WHERE videoId = :videoId AND frameNumber = :frameNumber LIMIT 1")
    suspend fun getAnalysisByFrameNumber(videoId: Long, frameNumber: Int): VideoAnalysis?

    @Query("SELECT * FROM video_analyses WHERE videoId = :videoId AND positionMs BETWEEN :startMs AND :endMs ORDER BY positionMs ASC")
    suspend fun getAnalysesInRange(videoId: Long, startMs: Long, endMs: Long): List<VideoAnalysis>

    /**
     * Searches every video, so a MoveNet result for an identical frame hash is found even if it
     * was stored for another video. Rows with this hash but no MoveNet result yet are skipped.
     */
    @Query("SELECT * FROM video_analyses WHERE frameHash = :frameHash AND movenetResult IS NOT NULL LIMIT 1")
    suspend fun getCachedAnalysisByFrameHash(frameHash: String): VideoAnalysis?

    @Query("SELECT * FROM video_analyses WHERE analysisId = :analysisId")
    suspend fun getById(analysisId: Long): VideoAnalysis?

    @Query("SELECT * FROM video_analyses WHERE status = :status ORDER BY createdAt DESC LIMIT :limit")
    fun getAnalysesByStatus(status: AnalysisStatus, limit: Int = 50): Flow<List<VideoAnalysis>>

    /**
     * Returns only rows of this video whose isManuallyEdited flag is set, for example by
     * saveGuideData called with isManuallyEdited true.
     */
    @Query("SELECT * FROM video_analyses WHERE isManuallyEdited = 1 AND videoId = :videoId ORDER BY positionMs ASC")
    fun getManuallyEditedAnalyses(videoId: Long): Flow<List<VideoAnalysis>>

    /**
     * With REPLACE, a row that conflicts on a key is removed and this one is inserted. The new row
     * id is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(analysis: VideoAnalysis): Long

    /**
     * Matches on the primary key and overwrites every column with the entity's values. Any columns
     * changed by the save* updates since the entity was read are overwritten with its older values
     * unless it is reloaded first.
     */
    @Update
    suspend fun update(analysis: VideoAnalysis)

    /**
     * Deletes by primary key, and an entity that is not in the table changes nothing.
     */
    @Delete
    suspend fun delete(analysis: VideoAnalysis)

    /**
     * Deletes every analysis of the video, whatever its status.
     */
    @Query("DELETE FROM video_analyses WHERE videoId = :videoId")
    suspend fun deleteAllByVideo(videoId: Long)

    // 상태 업데이트
    @Query("UPDATE video_analyses SET status = :status, errorMessage = :errorMessage, updatedAt = :timestamp WHERE analysisId = :analysisId")
    suspend fun updateStatus(analysisId: Long, status: AnalysisStatus, errorMessage: String? = null, timestamp: Long = System.currentTimeMillis())

    // MoveNet 결과 업데이트
    @Query("UPDATE video_analyses SET movenetResult = :result, movenetConfidence = :confidence, movenetModel = :modelVersion, movenetAnalyzedAt = :timestamp, processingDurationMs = :durationMs, updatedAt = :timestamp WHERE analysisId = :analysisId")
    suspend fun saveMoveNetResult(
        analysisId: Long,
        result: String,
        confidence: Float,
        modelVersion: String,
        durationMs: Long,
        timestamp: Long = System.currentTimeMillis()
    )

    // AI 코칭 내용 업데이트
    @Query("UPDATE video_analyses SET aiCoachingContent = :content, aiCoachingPromptId = :promptId, aiGeneratedAt = :timestamp, updatedAt = :timestamp WHERE analysisId = :analysisId")
    suspend fun saveCoachingContent(
        analysisId: Long,
        content: String,
        promptId: Long?,
        timestamp: Long = System.currentTimeMillis()
    )

    // 가이드 이미지 및 드로잉 데이터 업데이트
    @Query("UPDATE video_analyses SET aiGuideImage = :imagePath, drawingData = :drawingData, isManuallyEdited = :isManuallyEdited, lastEditedAt = :timestamp, updatedAt = :timestamp WHERE analysisId = :analysisId")
    suspend fun saveGuideData(
        analysisId: Long,
        imagePath: String,
        drawingData: String,
        isManuallyEdited: Boolean,
        timestamp: Long = System.currentTimeMillis()
    )

    // 비디오별 분석 개수 조회
    @Query("SELECT COUNT(*) FROM video_analyses WHERE videoId = :videoId")
    suspend fun getAnalysisCount(videoId: Long): Int

    /**
     * Uses the same literal 'COMPLETED' match, so this count equals the size of the list from
     * getCompletedAnalysesByVideo.
     */
    @Query("SELECT COUNT(*) FROM video_analyses WHERE videoId = :videoId AND status = 'COMPLETED'")
    suspend fun getCompletedAnalysisCount(videoId: Long): Int

    // 캐시 통계
    @Query("SELECT COUNT(*) FROM video_analyses WHERE movenetResult IS NOT NULL")
    suspend fun getCachedAnalysisCount(): Int

    // 오래된 실패 데이터 삭제
    @Query("DELETE FROM video_analyses WHERE status = 'FAILED' AND createdAt < :timestamp")
    suspend fun deleteOldFailedAnalyses(timestamp: Long)
}
