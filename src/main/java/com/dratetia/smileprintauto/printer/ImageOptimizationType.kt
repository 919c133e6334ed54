package com.dratetia.smileprintauto.printer

/**
 * 이미지 최적화 타입
 */
enum class ImageOptimizationType {
    /** 빠른 전송 우선 */
    FAST,
    /** 텍스트 최적화 */
    TEXT,
    /** 바코드/QR코드 최적화 */
    BARCODE,
    /** 균형잡힌 최적화 */
    BALANCED,
    /** 최고 품질 */
    MAXIMUM_QUALITY
}
