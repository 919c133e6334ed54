package com.dratetia.smileprintauto.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * 기기 인쇄 기록 테이블 (로컬 저장)
 */
@Entity(tableName = "device_print")
data class DevicePrintEntity(
    /**
     * 인쇄 ID (PK)
     */
    @PrimaryKey
    @ColumnInfo(name = "print_id")
    val printId: String,

    /**
     * 기기 ID
     */
    @ColumnInfo(name = "device_id")
    val deviceId: String,

    /**
     * 인쇄 유형 (push: FCM 푸시, direct: 다이렉트 인쇄)
     */
    @ColumnInfo(name = "print_type")
    val printType: String,

    /**
     * 인쇄 소스
     * - fcm: FCM 푸시 메시지
     * - gallery: 갤러리에서 선택
     * - camera: 카메라로 촬영
     * - manual: 수동 인쇄
     */
    @ColumnInfo(name = "print_source")
    val printSource: String,

    // === FCM 관련 (푸시 인쇄 시) ===

    /**
     * 작업 ID
     */
    @ColumnInfo(name = "job_id")
    val jobId: String? = null,

    /**
     * FCM 메시지 ID
     */
    @ColumnInfo(name = "fcm_message_id")
    val fcmMessageId: String? = null,

    /**
     * 이미지 파일 경로
     */
    @ColumnInfo(name = "image_path")
    val imagePath: String,

    // === 인쇄 설정 ===

    /**
     * 인쇄 방법
     */
    @ColumnInfo(name = "print_method")
    val printMethod: String? = null,

    /**
     * 프린터 모델
     */
    @ColumnInfo(name = "printer_model")
    val printerModel: String? = null,

    /**
     * 페이지 수
     */
    @ColumnInfo(name = "page_count")
    val pageCount: Int = 1,

    /**
     * 인쇄 옵션
     */
    @ColumnInfo(name = "print_settings")
    val printSettings: String? = null,

    // === 상태 정보 ===

    /**
     * 인쇄 상태
     * - pending: 대기 중
     * - printing: 인쇄 중
     * - completed: 완료
     * - failed: 실패
     * - cancelled: 취소
     */
    @ColumnInfo(name = "print_status")
    val printStatus: String = STATUS_PENDING,

    /**
     * 오류 코드
     */
    @ColumnInfo(name = "error_code")
    val errorCode: String? = null,

    /**
     * 오류 메시지
     */
    @ColumnInfo(name = "error_message")
    val errorMessage: String? = null,

    /**
     * 메타데이터
     */
    @ColumnInfo(name = "metadata")
    val metadata: String? = null,

    // === 클라우드 동기화 ===

    /**
     * 동기화 상태
     */
    @ColumnInfo(name = "sync_status")
    val syncStatus: String = "pending",

    /**
     * 동기화 시도 횟수
     */
    @ColumnInfo(name = "sync_attempts")
    val syncAttempts: Int = 0,

    /**
     * 동기화 완료 시각
     */
    @ColumnInfo(name = "synced_at")
    val syncedAt: Date? = null,

    // === 시간 정보 ===

    /**
     * 생성 시각
     */
    @ColumnInfo(name = "created_at")
    val createdAt: Date = Date(),

    /**
     * 인쇄 시작 시각
     */
    @ColumnInfo(name = "printed_at")
    val printedAt: Date,

    /**
     * 인쇄 완료 시각
     */
    @ColumnInfo(name = "completed_at")
    val completedAt: Date? = null
) {
    // These values are written as plain text into the String columns, and nothing in the entity
    // limits a column to this list. Changing a value leaves rows saved earlier holding the old
    // text, so lookups by the new value will not match them.
    companion object {
        // 인쇄 유형
        const val TYPE_PUSH = "push"
        /**
         * One of these belongs in print_type. FCM-related fields such as jobId and fcmMessageId
         * default to null and are meant for the push case.
         */
        const val TYPE_DIRECT = "direct"

        // 인쇄 상태
        const val STATUS_PENDING = "pending"
        /**
         * This is also the default for printStatus, so a record built without a status starts as
         * pending. The syncStatus default is a separate "pending" literal, so changing this
         * constant leaves that default unchanged.
         */
        const val STATUS_PRINTING = "printing"
        const val STATUS_COMPLETED = "completed"
        const val STATUS_FAILED = "failed"
        const val STATUS_CANCELLED = "cancelled"

        // 인쇄 소스
        const val SOURCE_FCM = "fcm"
        const val SOURCE_GALLERY = "gallery"      // 갤러리에서 선택
        const val SOURCE_CAMERA = "camera"        // 카메라로 촬영
        const val SOURCE_MANUAL = "manual"        // 수동 인쇄
    }
}
