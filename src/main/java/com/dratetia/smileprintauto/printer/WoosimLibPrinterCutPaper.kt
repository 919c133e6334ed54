package com.dratetia.smileprintauto.printer

import android.util.Log
import kotlinx.coroutines.delay

/**
 * 용지 커팅 (3줄 피드 + 커팅)
 */
suspend fun WoosimLibPrinter.cutPaper(fullCut: Boolean = true): Boolean {
    return try {
        Log.d("WoosimLibPrinter", "Cutting paper (fullCut: $fullCut)")

        // 3줄 피드을 먼저 수행
        repeat(3) {
            // Results of these three feeds are ignored; only the cut command's result is returned.
            sendCommand(byteArrayOf(0x0A)) // 라인 피드
        }


        // 커팅 명령 실행
        val cutCommand = if (fullCut) {
            byteArrayOf(0x1D, 0x56, 0x41, 0x00) // Full cut
        } else {
            byteArrayOf(0x1D, 0x56, 0x42, 0x01) // Partial cut
        }

        val result = sendCommand(cutCommand)
        // This wait runs even when the cut command failed.
        delay(500) // 커팅 완료 대기

        if (result) {
            Log.d("WoosimLibPrinter", "Paper cut successfully")
        } else {
            Log.e("WoosimLibPrinter", "Failed to cut paper")
        }

        return result
    } catch (e: Exception) {
        Log.e("WoosimLibPrinter", "Error cutting paper", e)
        false
    }
}
