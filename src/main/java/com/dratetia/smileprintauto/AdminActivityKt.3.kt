package com.dratetia.smileprintauto

import android.bluetooth.BluetoothDevice
import android.graphics.Bitmap
import android.util.Log
import com.dratetia.smileprintauto.printer.WoosimLibPrinter

/**
 * Runs the print steps in a fixed order and stops at the first failing step. After onPrintStart,
 * the call ends with exactly one of onError or onPrintComplete, except when the title branch
 * swallows its own failure.
 */
private suspend fun printWithWoosimLibAndSettings(
    woosimLibPrinter: WoosimLibPrinter,
    bitmap: Bitmap,
    settings: WoosimLibPrinter.ImagePrintSettings,
    printSettings: Boolean,
    titlePrintEnabled: Boolean,
    serviceName: String,
    logoImage: Bitmap?,
    connectedDevice: BluetoothDevice?,
    onPrintStart: () -> Unit,
    onPrintComplete: () -> Unit,
    onError: (String) -> Unit
) {
    // A missing device reports an error before onPrintStart, so no start callback is paired with
    // this error.
    if (connectedDevice == null) {
        onError("프린터가 연결되지 않았습니다")
        return
    }
    
    onPrintStart()
    
    try {
        // 1. 프린터 초기화
        if (!woosimLibPrinter.initializePrinter()) {
            onError("WoosimLib 프린터 초기화 실패")
            return
        }
        
        // 2. 헤더 인쇄
        val headerTitle = if (printSettings) "WoosimLib 설정 인쇄 (113mm)" else "WoosimLib 이미지 인쇄 (113mm)"
        
        if (titlePrintEnabled) {
            // 타이틀과 로고로 헤더 이미지 생성
            try {
                val headerBitmap = createHeaderBitmap(serviceName, logoImage)
                
                // 타이틀 영역용 설정 (폭 비율 1.0, 임계값 128)
                val headerSettings = settings.copy(
                    widthScale = 1.0f,
                    threshold = 128
                )
                
                // A title failure, or an exception while building it, is only logged. The job
                // continues without a title.
                val headerSuccess = woosimLibPrinter.printImageWithSettings(headerBitmap, headerSettings)
                if (!headerSuccess) {
                    Log.e("AdminActivity", "타이틀 영역 인쇄 실패")
                }
                
                woosimLibPrinter.printText("", 1) // 빈 줄
            } catch (e: Exception) {
                Log.e("AdminActivity", "타이틀 생성 중 오류: ${e.message}")
            }
        } else {
            // 타이틀 없이 간단한 헤더만 인쇄
            if (!woosimLibPrinter.printHeader(headerTitle)) {
                onError("WoosimLib 헤더 인쇄 실패")
                return
            }
        }
        
        // 3. 설정 정보 인쇄 (옵션)
        if (printSettings) {
            var success = woosimLibPrinter.printText("설정 정보:", 0, bold = true)
            if (!success) { onError("설정 정보 인쇄 실패"); return }
            
            // Uses the default locale, for example 1.25 becomes "1.3", or "1,3" in comma-decimal
            // locales.
            success = woosimLibPrinter.printText("폭 비율: ${String.format("%.1f", settings.widthScale)}")
            if (!success) { onError("폭 비율 정보 인쇄 실패"); return }
            
            success = woosimLibPrinter.printText("임계값: ${settings.threshold}")
            if (!success) { onError("임계값 정보 인쇄 실패"); return }
            
            success = woosimLibPrinter.printText("밀도: ${settings.density.description}")
            if (!success) { onError("밀도 정보 인쇄 실패"); return }
            
            success = woosimLibPrinter.printText("디더링: ${if (settings.dithering) "사용" else "사용 안함"}")
            if (!success) { onError("디더링 정보 인쇄 실패"); return }
            
            success = woosimLibPrinter.printText("-".repeat(40))
            if (!success) { onError("구분선 인쇄 실패"); return }
        }
        
        // 4. 이미지 인쇄 (WoosimLib 설정 적용)
        val imageSuccess = woosimLibPrinter.printImageWithSettings(bitmap, settings)
        if (!imageSuccess) {
            onError("WoosimLib 설정 이미지 인쇄 실패")
            return
        }
        
        // 5. 푸터 인쇄
        if (!woosimLibPrinter.printFooter("설정 인쇄 완료")) {
            onError("WoosimLib 푸터 인쇄 실패")
            return
        }
        
        // 6. 용지 자르기
        if (!woosimLibPrinter.cutPaper()) {
            onError("WoosimLib 용지 자르기 실패")
            return
        }
        
        // This is reached only when every step above returned true.
        onPrintComplete()
        
    } catch (e: Exception) {
        // This catches exceptions from every step except the title block, which handles its own.
        onError("WoosimLib 설정 인쇄 중 오류 발생: ${e.message}")
    }
}
