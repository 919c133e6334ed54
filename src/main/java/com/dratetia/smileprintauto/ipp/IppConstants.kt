package com.dratetia.smileprintauto.ipp

/**
 * IPP 프로토콜 상수 정의
 */
object IppConstants {

    // --- HTTP 설정 ---
    const val IPP_PATH = "/ipp/print"
    const val SERVER_PORT = 8631

    // --- Styleable IPP 경로 ---
    /**
     * 스타일별 IPP 경로 생성
     * @param styleId null이면 기본 경로, 아니면 /ipp/print/{styleId}
     */
    fun ippPath(styleId: String?): String =
        if (styleId == null) IPP_PATH else "$IPP_PATH/$styleId"

    /**
     * 스타일별 프린터 이름 생성
     * @param styleName null이면 기본 이름, 아니면 "SmilePrint - {styleName}"
     */
    fun printerName(styleName: String?): String =
        if (styleName == null) PRINTER_NAME else "$PRINTER_NAME - $styleName"

    /**
     * 스타일별 프린터 UUID 생성
     * @param styleId null이면 기본 UUID, 아니면 스타일 ID 기반 고유 UUID
     */
    fun printerUuid(styleId: String?): String {
        if (styleId == null) return PRINTER_UUID
        // styleId의 hashCode를 UUID 형식으로 변환
        val hex = styleId.hashCode().toLong() and 0xFFFFFFFFL
        // Only the last 12 hex digits vary, and at most 8 of them are nonzero. Style IDs with
        // equal hashCode values share a UUID.
        return "urn:uuid:a1b2c3d4-e5f6-7890-abcd-%012x".format(hex)
    }

    // --- IPP 오퍼레이션 ID ---
    const val OP_PRINT_JOB = 0x0002
    const val OP_VALIDATE_JOB = 0x0004
    const val OP_CREATE_JOB = 0x0005
    const val OP_SEND_DOCUMENT = 0x0006
    const val OP_CANCEL_JOB = 0x0008
    const val OP_GET_JOB_ATTRIBUTES = 0x0009
    const val OP_GET_JOBS = 0x000A
    const val OP_GET_PRINTER_ATTRIBUTES = 0x000B

    // --- IPP 상태 코드 ---
    const val STATUS_OK = 0x0000
    const val STATUS_CLIENT_ERROR_BAD_REQUEST = 0x0400
    const val STATUS_CLIENT_ERROR_NOT_FOUND = 0x0406
    const val STATUS_SERVER_ERROR_OPERATION_NOT_SUPPORTED = 0x0501

    // --- 작업 상태 ---
    const val JOB_STATE_PENDING = 3
    const val JOB_STATE_PROCESSING = 5
    const val JOB_STATE_COMPLETED = 9
    const val JOB_STATE_CANCELED = 7
    const val JOB_STATE_ABORTED = 8

    // --- 프린터 정보 ---
    const val PRINTER_NAME = "SmilePrint"
    const val PRINTER_UUID = "urn:uuid:a1b2c3d4-e5f6-7890-abcd-ef1234567890"

    // --- 지원 문서 포맷 ---
    val SUPPORTED_DOCUMENT_FORMATS = listOf(
        "application/pdf",
        "image/jpeg",
        "image/png"
    )

    // --- 알림 설정 ---
    const val NOTIFICATION_CHANNEL_ID = "ipp_server_channel"
    const val NOTIFICATION_ID = 2001

    // --- PDF 변환 설정 ---
    // 출력 Bitmap 최대 크기 (4096px 이하)
    const val MAX_BITMAP_DIMENSION = 4096
}
