package com.dratetia.smileprintauto.ipp

import android.graphics.Bitmap

/**
 * 변환 엔진 추상화 계층
 * 문서 데이터를 페이지별 Bitmap 목록으로 변환
 */
interface DocumentConvertible {
    /**
     * Returns one Bitmap per page in page order. DocumentProcessor returns an empty list when
     * conversion fails.
     */
    fun processDocument(data: ByteArray, format: String): List<Bitmap>
}
