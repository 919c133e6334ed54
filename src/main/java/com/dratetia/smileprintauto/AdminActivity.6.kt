package com.dratetia.smileprintauto

import android.bluetooth.BluetoothDevice
import android.graphics.Bitmap
import com.dratetia.smileprintauto.printer.WoosimLibPrinter

/**
 * Runs header, image, footer, then cut in order; the first step that returns false stops the rest.
 */
private suspend fun printWithWoosimLib(
    printer: WoosimLibPrinter,
    bitmap: Bitmap,
    connectedDevice: BluetoothDevice?,
    onPrintStart: () -> Unit,
    onPrintComplete: () -> Unit,
    onError: (String) -> Unit
) {
    // Checked before onPrintStart, so a missing device never triggers the start callback.
    if (connectedDevice == null) {
        onError("프린터가 연결되지 않았습니다")
        return
    }

    // After this, every failure returns right after onError, so onPrintComplete runs only when all
    // five steps succeed.
    onPrintStart()
    
    try {
        // 프린터 초기화
        if (!printer.initializePrinter()) {
            onError("WoosimLib 프린터 초기화 실패")
            return
        }
        
        // 헤더 인쇄
        val headerText = "WoosimLib 이미지 인쇄 (113mm)"
        if (!printer.printHeader(headerText)) {
            onError("WoosimLib 헤더 인쇄 실패")
            return
        }
        
        // 이미지 인쇄
        if (!printer.printImage(bitmap)) {
            onError("WoosimLib 이미지 인쇄 실패")
            return
        }
        
        // 푸터 인쇄
        val footerText = "인쇄 완료"
        if (!printer.printFooter(footerText)) {
            onError("WoosimLib 푸터 인쇄 실패")
            return
        }
        
        // 용지 자르기
        if (!printer.cutPaper()) {
            onError("WoosimLib 용지 자르기 실패")
            return
        }
        
        onPrintComplete()
        
    } catch (e: Exception) {
        onError("WoosimLib 인쇄 중 오류 발생: ${e.message}")
    }
}
