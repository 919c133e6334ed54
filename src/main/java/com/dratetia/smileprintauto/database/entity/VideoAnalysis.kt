package com.dratetia.smileprintauto.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 비디오 분석 메인 엔티티
 * 특정 영상의 특정 타임라인 지점에 대한 MoveNet 분석 및 코칭 정보
 */
@Entity(
    tableName = "video_analysis",
    foreignKeys = [
        ForeignKey(
            entity = VideoInfo::class,
            parentColumns = ["videoId"],
            childColumns = ["videoId"],
            onDelete = ForeignKey.CASCADE  // 영상 삭제시 함께 삭제
        )
    ],
    indices = [
        Index(value = ["videoId", "playbackPositionMs"]),
        Index(value = ["videoId", "frameHash"]),
        Index(value = ["videoId", "createdAt"]),
        Index(value = ["status"])
    ]
)
/**
 * Rows with analysisId 0 get a generated id on insert. The indices are not unique, so one video
 * may hold several analyses for the same position or frame hash. Deleting the VideoInfo deletes
 * these rows. createdAt and updatedAt are set when the object is built, so copy() keeps the old
 * updatedAt unless it is passed.
 */
data class VideoAnalysis(
    @PrimaryKey(autoGenerate = true)
    val analysisId: Long = 0,

    // 비디오 정보
    val videoId: Long,  // VideoInfo와 연결
    val playbackPositionMs: Long,  // 밀리초 단위 타임라인 위치
    val frameNumber: Int,  // 프레임 번호
    val frameHash: String? = null,  // 프레임 이미지 해시

    // 추출 모드
    val extractionMode: ExtractionMode,

    // MoveNet 분석 결과
    val movenetResult: String? = null,  // MoveNet 분석 결과 데이터
    val movenetConfidence: Float? = null,  // 전체 신뢰도
    val movenetModelVersion: String? = null,  // 사용된 모델 버전

    // 코칭 결과
    val coachingContent: String? = null,  // 본문 코칭 메시지
    val coachingPromptId: Long? = null,  // 사용된 프롬프트 ID

    // 가이드 정보
    val guideImagePath: String? = null,  // 가이드 이미지 경로
    val guideDrawingData: String? = null,  // 가이드 드로잉 데이터

    // 수정 관련
    val isManuallyEdited: Boolean = false,  // 수동 수정 여부

    // 메타 정보
    val analysisDurationMs: Long? = null,  // 분석 소요 시간 (ms)
    val currentVersion: Int = 1,  // 현재 버전 번호
    val status: AnalysisStatus = AnalysisStatus.PENDING,  // 분석 상태
    val errorMessage: String? = null,  // 오류 메시지

    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
