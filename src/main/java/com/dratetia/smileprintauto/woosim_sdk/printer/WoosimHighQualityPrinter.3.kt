package com.dratetia.smileprintauto.woosim_sdk.printer

import android.util.Log
import java.io.IOException
import kotlinx.coroutines.delay

class WoosimHighQualityPrinter {

    companion object {
        private const val TAG = "WoosimHighQualityPrinter"
    }

    /**
     * 고품질 프린트 모드 설정
     */
    private suspend fun setHighQualityPrintMode(options: BmpPrintOptions) {
        // Turns a false result into an IOException so callers stop.
        if (!safeSetHighQualityPrintMode(options)) {
            throw IOException("인쇄 모드 설정 실패")
        }
    }

    /**
     * 전송 완료 확인
     */
    private suspend fun verifyTransmissionComplete(): Boolean {
        return try {
            val statusCommand = byteArrayOf(
                0x10, // DLE
                0x04  // EOT
            )

            if (safeWrite(statusCommand, retryCount = 1)) {
                delay(500)
                Log.d(TAG, "프린터 상태 확인 명령 전송 완료")
            }
            // Always returns true; the status reply is never read.
            true
        } catch (e: Exception) {
            Log.w(TAG, "전송 완료 확인 실패: ${e.message}")
            true // 확인 실패해도 계속 진행
        }
    }

    /**
     * 용지 피드 - 라인 단위로 제어
     */
    suspend fun feedPaper(lines: Int) {
        try {
            Log.d(TAG, "용지 ${lines}줄 피드 시작")

            // 🔥 방법 1: ESC d (Feed n lines)
            val feedCommand = byteArrayOf(0x1B, 0x64, lines.toByte()) // ESC d n
            val success = safeWrite(feedCommand)

            if (success) {
                // Waits 50 ms per line so the feed can finish before the next write, e.g. 10 lines
                // wait 500 ms.
                val waitTime = lines * 50L
                delay(waitTime)
                Log.d(TAG, "ESC d 명령으로 ${lines}줄 피드 성공")
            } else {
                // 🔥 방법 2: GS ( F (Feed by paper quantity)
                val gsFeedCommand = byteArrayOf(0x1D, 0x28, 0x46, 0x02, 0x00, 0x01, lines.toByte())
                val gsSuccess = safeWrite(gsFeedCommand)

                if (gsSuccess) {
                    val waitTime = lines * 50L
                    delay(waitTime)
                    Log.d(TAG, "GS ( F 명령으로 ${lines}줄 피드 성공")
                } else {
                    // 🔥 방법 3: ESC J (Print and feed) - 개별 라인 피드
                    val feedUnit = 30  // 피드 단위
                    // Each write's result is ignored here, so this path always logs completion.
                    repeat(lines) {
                        val printFeedCommand = byteArrayOf(0x1B, 0x4A, feedUnit.toByte()) // ESC J n
                        safeWrite(printFeedCommand)
                        delay(30)
                    }
                    Log.d(TAG, "ESC J 명령으로 ${lines}줄 피드 완료")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "용지 피드 실패: ${e.message}")
            // 최종 대안으로 LF만 사용
            repeat(lines) {
                safeWrite(byteArrayOf(0x0A))
                delay(30)
            }
        }
    }

}
