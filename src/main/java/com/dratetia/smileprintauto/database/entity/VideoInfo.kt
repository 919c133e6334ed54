package com.dratetia.smileprintauto.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 비디오 정보 엔티티
 * Table video_info as AppDatabase_Impl creates it. The constructor follows the column order, so
 * the 13 values a caller passes by position are videoId to thumbnailPath. filePath is unique: one
 * file maps to one row. A soft-deleted video keeps its row with isDeleted set.
 */
@Entity(
    tableName = "video_info",
    indices = [
        Index(value = ["device_id", "created_at"], name = "idx_video_device"),
        Index(value = ["file_hash"], name = "idx_video_hash"),
        Index(value = ["tags"], name = "idx_video_tags"),
        Index(value = ["file_path"], name = "idx_video_path", unique = true)
    ]
)
data class VideoInfo(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "video_id") val videoId: Long = 0,
    @ColumnInfo(name = "device_id") val deviceId: String,
    @ColumnInfo(name = "file_path") val filePath: String,      // 파일 경로 (URI 문자열)
    @ColumnInfo(name = "file_name") val fileName: String,
    @ColumnInfo(name = "file_hash") val fileHash: String? = null,
    @ColumnInfo(name = "file_size") val fileSize: Long? = null,
    @ColumnInfo(name = "duration_ms") val duration: Long? = null,  // 영상 길이 (ms)
    @ColumnInfo(name = "width") val width: Int? = null,
    @ColumnInfo(name = "height") val height: Int? = null,
    @ColumnInfo(name = "fps") val frameRate: Float? = null,
    @ColumnInfo(name = "tags") val tags: String? = null,
    @ColumnInfo(name = "description") val description: String? = null,
    @ColumnInfo(name = "thumbnail_path") val thumbnailPath: String? = null,
    @ColumnInfo(name = "is_deleted") val isDeleted: Boolean = false,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis()
)
