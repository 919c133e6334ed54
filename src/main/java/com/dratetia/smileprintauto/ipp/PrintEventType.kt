package com.dratetia.smileprintauto.ipp

/**
 * 인쇄 처리 이벤트 타입.
 */
enum class PrintEventType {
    JOB_RECEIVED,

    STYLE_PARSING,

    API_CALLING,
    API_POLLING,
    API_COMPLETED,

    DOWNLOADING,
    CONVERTING,

    PRINTING,

    // 완료/실패
    COMPLETED,
    FAILED,

    // IPP 연산 수신 이벤트
    IPP_GET_PRINTER_ATTRS,
    IPP_VALIDATE_JOB,
    IPP_CREATE_JOB,
    IPP_PRINT_JOB,
    IPP_SEND_DOCUMENT,
    IPP_GET_JOB_ATTRS,
    IPP_GET_JOBS,
    IPP_CANCEL_JOB,
    /**
     * This covers any received IPP operation not listed above.
     */
    IPP_UNKNOWN_OP
}
