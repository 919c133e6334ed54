/*
 * Printer abstraction: the pipeline executor checks isConnected first, then prints each page
 * bitmap, stopping at the first failed result.
 */
package com.dratetia.smileprintauto.ipp

import android.graphics.Bitmap

/**
 * 프린터 인쇄 어댑터 인터페이스
 */
interface PrinterAdapter {
    suspend fun print(bitmap: Bitmap, copies: Int): IppPrintBridge.PrintResult
    fun isConnected(): Boolean
}
