/*
 * Reads and writes the extracted_frames table through Room, and every per-video list is ordered by
 * frame_number ascending. Rows are added with insert or insertAll, and then the save* updates fill
 * them in. Each save* update changes only its own columns, matched by row id, and leaves the rest
 * of the entity as it is. Each save* call writes one timestamp into both its analysis-time column
 * and updated_at, so the two always agree.
 */
package com.dratetia.smileprintauto.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.dratetia.smileprintauto.database.entity.ExtractedFrameEntity
import kotlinx.coroutines.flow.Flow

/**
 * 추출된 프레임 데이터 액세스 객체
 */
@Dao
interface ExtractedFrameDao {

    @Query("SELECT * FROM extracted_frames WHERE video_id = :videoId ORDER BY frame_number ASC")
    suspend fun getFramesByVideo(videoId: Long): List<ExtractedFrameEntity>

    /**
     * Runs the same query as getFramesByVideo but returns a Flow, which Room re-runs and emits
     * again whenever extracted_frames changes.
     */
    @Query("SELECT * FROM extracted_frames WHERE video_id = :videoId ORDER BY frame_number ASC")
    fun getFramesByVideoFlow(videoId: Long): Flow<List<ExtractedFrameEntity>>

    @Query("SELECT * FROM extracted_frames WHERE video_id = :videoId AND frame_number = :frameNumber")
    suspend fun getFrameByNumber(videoId: Long, frameNumber: Int): ExtractedFrameEntity?

    @Query("SELECT * FROM extracted_frames WHERE video_id = :videoId AND is_coaching_frame = 1 ORDER BY frame_number ASC")
    suspend fun getCoachingFrames(videoId: Long): List<ExtractedFrameEntity>

    @Query("SELECT * FROM extracted_frames WHERE video_id = :videoId AND is_analyzed = 1 ORDER BY frame_number ASC")
    suspend fun getAnalyzedFrames(videoId: Long): List<ExtractedFrameEntity>

    /**
     * A frame counts as a guide frame if it has a guide image path or Gemini coaching text, so a
     * frame with coaching but no image is included.
     */
    @Query("SELECT * FROM extracted_frames WHERE video_id = :videoId AND (guide_image_path IS NOT NULL OR gemini_coaching IS NOT NULL) ORDER BY frame_number ASC")
    suspend fun getGuideFrames(videoId: Long): List<ExtractedFrameEntity>

    @Query("SELECT COUNT(*) FROM extracted_frames WHERE video_id = :videoId")
    suspend fun getFrameCount(videoId: Long): Int

    @Query("SELECT * FROM extracted_frames WHERE id = :frameId")
    suspend fun getById(frameId: Long): ExtractedFrameEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(frame: ExtractedFrameEntity): Long

    /**
     * Returns the row ids in the same order as the input list, and an empty input writes nothing
     * and returns an empty list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(frames: List<ExtractedFrameEntity>): List<Long>

    @Update
    suspend fun update(frame: ExtractedFrameEntity)

    @Delete
    suspend fun delete(frame: ExtractedFrameEntity)

    @Query("DELETE FROM extracted_frames WHERE video_id = :videoId")
    suspend fun deleteFramesByVideo(videoId: Long)

    // 가이드 관련 업데이트
    @Query("UPDATE extracted_frames SET guide_image_path = :imagePath, updated_at = :timestamp WHERE id = :frameId")
    suspend fun saveGuideImagePath(
        frameId: Long,
        imagePath: String,
        timestamp: Long = System.currentTimeMillis()
    )

    /**
     * One timestamp value fills both gemini_analyzed_at and updated_at. The default is evaluated
     * once per call.
     */
    @Query("UPDATE extracted_frames SET gemini_coaching = :coaching, gemini_analyzed_at = :timestamp, updated_at = :timestamp WHERE id = :frameId")
    suspend fun saveGeminiCoaching(
        frameId: Long,
        coaching: String,
        timestamp: Long = System.currentTimeMillis()
    )

    /**
     * The confidence argument is stored in the movenet_score column.
     */
    @Query("UPDATE extracted_frames SET movenet_result = :result, movenet_score = :confidence, movenet_analyzed_at = :timestamp, updated_at = :timestamp WHERE id = :frameId")
    suspend fun saveMoveNetResult(
        frameId: Long,
        result: String,
        confidence: Float,
        timestamp: Long = System.currentTimeMillis()
    )

    /**
     * The cutoff is strict, so a frame extracted exactly at timestamp is kept. Only extracted_at
     * is checked, across all videos.
     */
    @Query("DELETE FROM extracted_frames WHERE extracted_at < :timestamp")
    suspend fun deleteOldFrames(timestamp: Long)
}
