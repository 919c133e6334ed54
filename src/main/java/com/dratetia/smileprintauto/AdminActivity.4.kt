package com.dratetia.smileprintauto

import android.bluetooth.BluetoothDevice
import android.graphics.Bitmap
import android.util.Log
import com.dratetia.smileprintauto.printer.BluetoothPrinterManager
import com.dratetia.smileprintauto.printer.WSPi450Printer
import com.dratetia.smileprintauto.printer.WoosimPrinter

// Scales the bitmap down to the given width, keeping its aspect ratio; narrower bitmaps are returned as-is.
private fun resizeBitmapForPrinter(bitmap: Bitmap, targetWidth: Int): Bitmap {
    val originalWidth = bitmap.width
    val originalHeight = bitmap.height
    
    // Only wider bitmaps are scaled. Otherwise the same instance is returned, so callers must not
    // treat the result as a separate copy.
    return if (originalWidth > targetWidth) {
        val ratio = targetWidth.toFloat() / originalWidth
        // The height is truncated, not rounded. For example, 1000x1500 scaled to 384 gives a ratio
        // of 0.384 and a height of 576.
        val newHeight = (originalHeight * ratio).toInt()
        Bitmap.createScaledBitmap(bitmap, targetWidth, newHeight, true)
    } else {
        bitmap
    }
}

// Prints the bitmap directly on a connected Woosim or WSP-i450 printer.
private suspend fun printDirectlyToPrinter(
    bluetoothManager: BluetoothPrinterManager,
    printer: Any?,
    printerType: String,
    bitmap: Bitmap,
    connectedDevice: BluetoothDevice?,
    titlePrintEnabled: Boolean = false,
    serviceName: String = "즐거운 사진 서비스",
    logoImage: Bitmap? = null,
    onPrintStart: () -> Unit,
    onPrintComplete: () -> Unit,
    onError: (String) -> Unit
) {
    // Checked before onPrintStart, so a missing device never fires the start callback.
    if (connectedDevice == null) {
        onError("프린터가 연결되지 않았습니다")
        return
    }
    
    onPrintStart()
    
    try {
        // Every failing step calls onError and returns. onPrintComplete therefore runs only after
        // the paper cut succeeds, and errors can arrive after onPrintStart.
        when (printer) {
            is WSPi450Printer -> {
                if (!printer.initializePrinter()) {
                    onError("WSP 프린터 초기화 실패")
                    return
                }
                
                if (titlePrintEnabled) {
                    // 타이틀이 있을 때: 타이틀 영역을 이미지로 인쇄
                    try {
                        val headerBitmap = createHeaderBitmap(serviceName, logoImage)
                        val resizedHeaderBitmap = resizeBitmapForPrinter(headerBitmap, 384)
                        
                        if (!printer.printImage(resizedHeaderBitmap)) {
                            Log.e("AdminActivity", "WSP 타이틀 영역 인쇄 실패")
                        }
                    } catch (e: Exception) {
                        Log.e("AdminActivity", "타이틀 생성 중 오류: ${e.message}")
                    }
                } else {
                    // 타이틀이 없을 때: 기본 헤더 텍스트 인쇄
                    if (!printer.printHeader("WSP-i450 이미지 인쇄")) {
                        onError("WSP 헤더 인쇄 실패")
                        return
                    }
                }
                
                // Both printer types are sent images scaled to the same 384-pixel width as the
                // title.
                val resizedBitmap = resizeBitmapForPrinter(bitmap, 384)
                if (!printer.printImage(resizedBitmap)) {
                    onError("WSP 이미지 인쇄 실패")
                    return
                }
                
                if (!printer.printFooter("인쇄 완료")) {
                    onError("WSP 푸터 인쇄 실패")
                    return
                }
                
                if (!printer.cutPaper()) {
                    onError("WSP 용지 자르기 실패")
                    return
                }
            }
            is WoosimPrinter -> {
                if (!printer.initializePrinter()) {
                    onError("Woosim 프린터 초기화 실패")
                    return
                }
                
                if (!titlePrintEnabled) {
                    // 타이틀이 없을 때: 기본 헤더 텍스트 인쇄
                    if (!printer.printHeader("Woosim 이미지 인쇄")) {
                        onError("Woosim 헤더 인쇄 실패")
                        return
                    }
                } else {
                    // 타이틀이 있을 때: 타이틀 영역을 이미지로 인쇄
                    try {
                        val headerBitmap = createHeaderBitmap(serviceName, logoImage)
                        val resizedHeaderBitmap = resizeBitmapForPrinter(headerBitmap, 384)
                        
                        if (!printer.printImage(resizedHeaderBitmap)) {
                            Log.e("AdminActivity", "Woosim 타이틀 영역 인쇄 실패")
                        }
                    } catch (e: Exception) {
                        Log.e("AdminActivity", "타이틀 생성 중 오류: ${e.message}")
                    }
                }
                
                val resizedBitmap = resizeBitmapForPrinter(bitmap, 384)
                if (!printer.printImage(resizedBitmap)) {
                    onError("Woosim 이미지 인쇄 실패")
                    return
                }
                
                if (!printer.printFooter("인쇄 완료")) {
                    onError("Woosim 푸터 인쇄 실패")
                    return
                }
                
                if (!printer.cutPaper()) {
                    onError("Woosim 용지 자르기 실패")
                    return
                }
            }
            else -> {
                // onPrintStart has already fired by the time this error is reported.
                onError("지원되지 않는 프린터 타입: $printerType")
                return
            }
        }
        
        // This call sits inside the try, so an exception thrown by this callback is also reported
        // through onError.
        onPrintComplete()
    } catch (e: Exception) {
        onError("인쇄 중 오류 발생: ${e.message}")
    }
}
