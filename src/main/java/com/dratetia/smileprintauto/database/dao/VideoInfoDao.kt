/*
 * Reads and writes video_info rows with a soft-delete scheme. softDelete only sets deletedAt, and
 * the list, search and count queries hide any row where deletedAt is set.
 * permanentlyDeleteOldVideos later removes soft-deleted rows whose deletedAt is before a cutoff.
 */
package com.dratetia.smileprintauto.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.dratetia.smileprintauto.database.entity.VideoInfo
import kotlinx.coroutines.flow.Flow

/**
 * 비디오 정보 데이터 액세스 객체
 */
@Dao
interface VideoInfoDao {

    @Query("SELECT * FROM video_info WHERE deletedAt IS NULL ORDER BY createdAt DESC")
    fun getAllVideos(): Flow<List<VideoInfo>>

    @Query("SELECT * FROM video_info WHERE deletedAt IS NULL ORDER BY createdAt DESC LIMIT :limit")
    fun getRecentVideos(limit: Int = 10): Flow<List<VideoInfo>>

    /**
     * Unlike the list queries, this lookup and the filePath and fileHash lookups do not check
     * deletedAt, so they also return soft-deleted videos.
     */
    @Query("SELECT * FROM video_info WHERE videoId = :videoId")
    suspend fun getById(videoId: Long): VideoInfo?

    @Query("SELECT * FROM video_info WHERE filePath = :filePath LIMIT 1")
    suspend fun getByFilePath(filePath: String): VideoInfo?

    @Query("SELECT * FROM video_info WHERE fileHash = :fileHash LIMIT 1")
    suspend fun getByFileHash(fileHash: String): VideoInfo?

    @Query("SELECT * FROM video_info WHERE deviceId = :deviceId AND deletedAt IS NULL ORDER BY createdAt DESC")
    fun getVideosByDevice(deviceId: String): Flow<List<VideoInfo>>

    /**
     * This is a substring match with LIKE, so tag 'ab' also matches 'cab'. Any % or _ inside the
     * argument acts as a wildcard.
     */
    @Query("SELECT * FROM video_info WHERE tags LIKE '%' || :tag || '%' AND deletedAt IS NULL ORDER BY createdAt DESC")
    fun searchByTag(tag: String): Flow<List<VideoInfo>>

    /**
     * A null description does not block a match on title, since OR needs only one side to be true.
     */
    @Query("SELECT * FROM video_info WHERE (title LIKE '%' || :keyword || '%' OR description LIKE '%' || :keyword || '%') AND deletedAt IS NULL ORDER BY createdAt DESC")
    fun searchByKeyword(keyword: String): Flow<List<VideoInfo>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(videoInfo: VideoInfo): Long

    @Update
    suspend fun update(videoInfo: VideoInfo)

    @Delete
    suspend fun delete(videoInfo: VideoInfo)

    // Soft delete
    @Query("UPDATE video_info SET deletedAt = :timestamp WHERE videoId = :videoId")
    suspend fun softDelete(videoId: Long, timestamp: Long = System.currentTimeMillis())

    // 영구 삭제
    @Query("DELETE FROM video_info WHERE deletedAt IS NOT NULL AND deletedAt < :timestamp")
    suspend fun permanentlyDeleteOldVideos(timestamp: Long)

    /**
     * Soft-deleted rows are not counted.
     */
    @Query("SELECT COUNT(*) FROM video_info WHERE deletedAt IS NULL")
    suspend fun getVideoCount(): Int
}
