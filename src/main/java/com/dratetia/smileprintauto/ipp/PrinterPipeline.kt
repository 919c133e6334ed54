package com.dratetia.smileprintauto.ipp

/**
 * 프린터 파이프라인 정보
 *
 * 하나의 프린터 스타일에 대한 IPP 서비스 구성 요소 묶음.
 *
 * @param styleId 프린터 스타일 ID
 * @param styleName 프린터 스타일 이름
 * @param jobManager 스타일별 작업 관리자
 * @param protocolHandler 스타일별 프로토콜 핸들러
 * @param printBridge 스타일별 인쇄 브릿지
 * @param printJobQueue 스타일별 작업 큐
 */
data class PrinterPipeline(
    val styleId: String?,
    val styleName: String?,
    val jobManager: IppJobManager,
    val protocolHandler: IppProtocolHandler,
    val printBridge: IppPrintBridge,
    val printJobQueue: PrintJobQueue
) {
    /** 스타일별 IPP 리소스 경로 */
    val ippPath: String get() = IppConstants.ippPath(styleId)

    /** 스타일별 프린터 표시 이름 */
    val displayName: String get() = IppConstants.printerName(styleName)

    /** 스타일별 고유 UUID */
    val uuid: String get() = IppConstants.printerUuid(styleId)
}
