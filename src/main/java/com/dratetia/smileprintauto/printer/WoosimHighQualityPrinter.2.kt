package com.dratetia.smileprintauto.printer

import android.util.Log
import com.woosim.printer.WoosimCmd
import java.io.IOException
import kotlinx.coroutines.delay

class WoosimHighQualityPrinter() {

    companion object {
        private const val TAG = "WoosimHighQualityPrinter"
    }

    private suspend fun safeInitializePrinter(): Boolean {
        return try {
            Log.d(TAG, "안전한 프린터 초기화 시작...")

            // 출력 스트림 유효성 확인
            if (!isOutputStreamValid()) {
                Log.e(TAG, "출력 스트림이 유효하지 않음")
                return false
            }

            // 프린터 초기화 (안전한 방식)
            val initCommand = WoosimCmd.initPrinter()
            val initResult = safeWrite(initCommand!!)
            // Only a null result from the init write aborts; the two margin writes below do not
            // check their results.
            if (initResult == null) {
                return false
            }

            // 왼쪽 마진 0 명령 (Set Left Margin)
            val marginCommand = byteArrayOf(
                0x1D.toByte(),
                0x4C.toByte(),
                0x00.toByte(),
                0x00.toByte()
            )
            safeWrite(marginCommand)
            kotlinx.coroutines.delay(100)

            // 절대 위치 설정 명령 (Set Absolute Position)
            val legacyMarginCommand = byteArrayOf(
                0x1B.toByte(),
                0x24.toByte(),
                0x00.toByte(),
                0x00.toByte()
            )
            safeWrite(legacyMarginCommand)
            kotlinx.coroutines.delay(100)

            // With the two 100 ms pauses, this suspends for at least 1.7 s before reporting
            // success.
            delay(1500)

            Log.d(TAG, "안전한 프린터 초기화 완료 (왼쪽 마진 0 설정)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "안전한 프린터 초기화 실패", e)
            false
        }
    }

    /**
     * Turns a false result into an IOException, so callers of this method must catch instead of
     * checking a Boolean.
     */
    private suspend fun initializePrinter() {
        val success = safeInitializePrinter()
        if (!success) {
            throw IOException("프린터 초기화 실패")
        }
    }

}
