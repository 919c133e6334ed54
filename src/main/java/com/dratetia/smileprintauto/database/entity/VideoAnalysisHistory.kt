package com.dratetia.smileprintauto.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 비디오 분석 변경 이력 엔티티
 * 각 변경사항의 전체 스냅샷 저장
 */
@Entity(
    tableName = "video_analysis_history",
    foreignKeys = [
        ForeignKey(
            entity = VideoAnalysis::class,
            parentColumns = ["analysisId"],
            childColumns = ["analysisId"],
            onDelete = ForeignKey.CASCADE  // 분석 삭제시 함께 삭제
        )
    ],
    indices = [
        Index(value = ["analysisId", "versionNumber"], unique = true),
        Index(value = ["analysisId", "createdAt"])
    ]
)
/**
 * versionNumber must be unique per analysisId, so inserting an existing version for the same
 * analysis violates the unique index. analysisId must name an existing VideoAnalysis row. Deleting
 * that row, or its VideoFile, also removes this history.
 */
data class VideoAnalysisHistory(
    @PrimaryKey(autoGenerate = true)
    val historyId: Long = 0,
    val analysisId: Long,
    val versionNumber: Int,  // 버전 번호

    // 스냅샷 데이터
    val movenetResult: String? = null,
    val coachingContent: String? = null,
    val guideImagePath: String? = null,
    val guideDrawingData: String? = null,

    // 변경 정보
    val isManuallyEdited: Boolean = false,
    val changeReason: String? = null,  // 변경 사유
    val changedBy: String? = null,  // 변경 주체

    // 연결 정보
    val coachingPromptId: Long? = null,

    val createdAt: Long = System.currentTimeMillis()
)
