package com.dratetia.smileprintauto.ipp

/**
 * 인쇄 처리 단일 이벤트.
 *
 * @param jobId 작업 ID
 * @param type 이벤트 타입
 * @param message 이벤트 메시지
 * @param timestamp 이벤트 발생 시각 (ms epoch)
 */
data class PrintEvent(
    val jobId: Int,
    val type: PrintEventType,
    val message: String,
    val timestamp: Long = System.currentTimeMillis()
)
