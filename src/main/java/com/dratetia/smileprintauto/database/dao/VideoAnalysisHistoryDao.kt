/*
 * Keeps numbered versions of each analysis in video_analysis_history. versionNumber orders the
 * versions within one analysisId, and changedBy records who made the change. Reads go newest-first
 * by versionNumber within one analysis, or by changedAt across all analyses. getNextVersion and
 * getPreviousVersion step to the nearest existing number, so gaps are skipped: with versions 1, 2
 * and 5 and current 2, the next is 5. deleteHistoriesAfterVersion removes every version strictly
 * above the one given.
 */
package com.dratetia.smileprintauto.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.dratetia.smileprintauto.database.entity.VideoAnalysisHistory
import kotlinx.coroutines.flow.Flow

/**
 * 비디오 분석 변경 이력 데이터 액세스 객체
 */
@Dao
interface VideoAnalysisHistoryDao {

    /**
     * Returns the newest version first, and Room emits the list again when the table changes.
     */
    @Query("SELECT * FROM video_analysis_history WHERE analysisId = :analysisId ORDER BY versionNumber DESC")
    fun getHistoriesByAnalysis(analysisId: Long): Flow<List<VideoAnalysisHistory>>

    @Query("SELECT * FROM video_analysis_history WHERE analysisId = :analysisId AND versionNumber = :versionNumber LIMIT 1")
    suspend fun getHistoryByVersion(analysisId: Long, versionNumber: Int): VideoAnalysisHistory?

    @Query("SELECT * FROM video_analysis_history WHERE historyId = :historyId")
    suspend fun getById(historyId: Long): VideoAnalysisHistory?

    @Query("SELECT * FROM video_analysis_history WHERE analysisId = :analysisId ORDER BY versionNumber DESC LIMIT 1")
    suspend fun getLatestHistory(analysisId: Long): VideoAnalysisHistory?

    @Query("SELECT * FROM video_analysis_history WHERE changedBy = :changedBy ORDER BY changedAt DESC LIMIT :limit")
    fun getHistoriesByChangedBy(changedBy: String, limit: Int = 50): Flow<List<VideoAnalysisHistory>>

    /**
     * Treats 'user' and 'kopo' as manual edits. Any other changedBy value, including
     * 'ai_generated', is left out.
     */
    @Query("SELECT * FROM video_analysis_history WHERE analysisId = :analysisId AND changedBy IN ('user', 'kopo') ORDER BY versionNumber DESC")
    fun getManuallyEditedHistories(analysisId: Long): Flow<List<VideoAnalysisHistory>>

    @Query("SELECT * FROM video_analysis_history WHERE analysisId = :analysisId AND changedBy = 'ai_generated' ORDER BY versionNumber DESC")
    fun getAIGeneratedHistories(analysisId: Long): Flow<List<VideoAnalysisHistory>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(history: VideoAnalysisHistory): Long

    /**
     * Overwrites the row matched by primary key with every field of the given history.
     */
    @Update
    suspend fun update(history: VideoAnalysisHistory)

    @Delete
    suspend fun delete(history: VideoAnalysisHistory)

    /**
     * Removes every version of the analysis.
     */
    @Query("DELETE FROM video_analysis_history WHERE analysisId = :analysisId")
    suspend fun deleteAllByAnalysis(analysisId: Long)

    /**
     * Counts rows, which can differ from getMaxVersionNumber when the numbers have gaps: versions
     * 1, 2 and 5 give a count of 3 but a max of 5.
     */
    @Query("SELECT COUNT(*) FROM video_analysis_history WHERE analysisId = :analysisId")
    suspend fun getHistoryCount(analysisId: Long): Int

    /**
     * MAX over no rows is NULL, so this returns null, not 0, for an analysis with no history.
     */
    @Query("SELECT MAX(versionNumber) FROM video_analysis_history WHERE analysisId = :analysisId")
    suspend fun getMaxVersionNumber(analysisId: Long): Int?

    // 버전 네비게이션
    @Query("SELECT * FROM video_analysis_history WHERE analysisId = :analysisId AND versionNumber > :currentVersion ORDER BY versionNumber ASC LIMIT 1")
    suspend fun getNextVersion(analysisId: Long, currentVersion: Int): VideoAnalysisHistory?

    @Query("SELECT * FROM video_analysis_history WHERE analysisId = :analysisId AND versionNumber < :currentVersion ORDER BY versionNumber DESC LIMIT 1")
    suspend fun getPreviousVersion(analysisId: Long, currentVersion: Int): VideoAnalysisHistory?

    // 최근 이력 (전체)
    @Query("SELECT * FROM video_analysis_history ORDER BY changedAt DESC LIMIT :limit")
    fun getRecentHistories(limit: Int = 50): Flow<List<VideoAnalysisHistory>>

    // 오래된 이력 삭제
    @Query("DELETE FROM video_analysis_history WHERE changedAt < :timestamp")
    suspend fun archiveOldHistories(timestamp: Long)

    // 특정 버전 이후의 모든 이력 삭제
    @Query("DELETE FROM video_analysis_history WHERE analysisId = :analysisId AND versionNumber > :versionNumber")
    suspend fun deleteHistoriesAfterVersion(analysisId: Long, versionNumber: Int)

    /**
     * Runs the same query as getHistoryByVersion.
     */
    @Query("SELECT * FROM video_analysis_history WHERE analysisId = :analysisId AND versionNumber = :versionNumber LIMIT 1")
    suspend fun getByAnalysisAndVersion(analysisId: Long, versionNumber: Int): VideoAnalysisHistory?
}
