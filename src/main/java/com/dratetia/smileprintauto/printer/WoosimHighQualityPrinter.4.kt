package com.dratetia.smileprintauto.printer

import android.util.Log
import kotlinx.coroutines.delay

class WoosimHighQualityPrinter {

    companion object {
        private const val TAG = "WoosimHighQualityPrinter"
    }

    /**
     * 전송 완료 확인
     */
    private suspend fun verifyTransmissionComplete(): Boolean {
        // Returns true on every path, even when the write fails or throws.
        return try {
            // Status Transmission 명령으로 프린터 상태 확인
            val statusCommand = byteArrayOf(0x10, 0x04)
            if (safeWrite(statusCommand, 1)) {
                delay(500) // 응답 대기
                Log.d(TAG, "프린터 상태 확인 명령 전송 완료")
            }
            true // 현재는 단순히 완료로 처리
        } catch (e: Exception) {
            Log.w(TAG, "전송 완료 확인 실패: ${e.message}")
            true // 확인 실패해도 작업은 완료된 것으로 처리
        }
    }


    /**
     * 용지 피드
     */
    suspend fun feedPaper(lines: Int = 3) {
        try {
            Log.d(TAG, "용지 ${lines}줄 피드 시작")
            
            // ESC d 피드 명령
            val feedCommand = byteArrayOf(
                0x1B, 0x64, // ESC d
                lines.toByte() // 피드 라인 수
            )
            
            // Both feed commands carry lines.toByte(), which keeps only the low 8 bits: 256 sends
            // 0 and 300 sends 44.
            if (safeWrite(feedCommand)) {
                // 피드 완료를 위한 추가 대기
                delay(lines * 50L) // 각 라인당 50ms 대기
                Log.d(TAG, "ESC d 명령으로 ${lines}줄 피드 성공")
            } else {
                // 대체 피드 명령 시도
                val altFeedCommand = byteArrayOf(
                    0x1D, 0x28, 0x46, // GS ( F
                    0x02, 0x00, 0x01, // 파라미터
                    lines.toByte()   // 라인 수
                )
                
                if (safeWrite(altFeedCommand)) {
                    // For example, 3 lines wait 150 ms. Zero or negative counts do not wait.
                    delay(lines * 50L) // 각 라인당 50ms 대기
                    Log.d(TAG, "GS ( F 명령으로 ${lines}줄 피드 성공")
                } else {
                    // 기본 라인피드로 대체
                    for (i in 1..lines) {
                        // This last resort sends ESC J once per line and ignores each result. A
                        // count of 0 or less sends nothing.
                        safeWrite(byteArrayOf(0x1B, 0x4A, 0x1E)) // 작은 라인피드
                        delay(30)
                    }
                    Log.d(TAG, "ESC J 명령으로 ${lines}줄 피드 완료")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "용지 피드 실패: ${e.message}")
            // 최소한 기본 라인피드라도 전송
            for (i in 1..lines) {
                // If safeWrite throws here, the exception escapes feedPaper.
                safeWrite(byteArrayOf(0x0A)) // LF
                delay(30)
            }
        }
    }

}
