package com.dratetia.smileprintauto.printer

import android.util.Log
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.delay

class WoosimHighQualityPrinter(
    private val outputStream: OutputStream?
) {

    /**
     * 안전한 데이터 쓰기 (실패 시 재시도)
     */
    private suspend fun safeWrite(data: ByteArray, maxRetries: Int = 1): Boolean {
        // With the default maxRetries of 1 this makes one attempt and no retry; zero or less skips
        // the loop and returns false.
        repeat(maxRetries) { attempt ->
            try {
                if (!isOutputStreamValid()) {
                    Log.e("WoosimHighQualityPrinter", "출력 스트림이 유효하지 않음 (attempt ${attempt + 1})")
                    if (attempt < maxRetries - 1) {
                        delay(500)
                        // return@repeat ends only this attempt; the loop goes on to the next one.
                        return@repeat
                    }
                    return false
                }

                outputStream!!.write(data)
                outputStream!!.flush()
                delay(2)
                return true

            } catch (e: IOException) {
                Log.w("WoosimHighQualityPrinter", "데이터 쓰기 실패 (attempt ${attempt + 1}/$maxRetries): ${e.message}")
                if (attempt < maxRetries - 1) {
                    delay(1000)
                } else {
                    Log.e("WoosimHighQualityPrinter", "모든 재시도 실패: ${e.message}", e)
                }
            } catch (e: Exception) {
                Log.e("WoosimHighQualityPrinter", "예상치 못한 쓰기 오류 (attempt ${attempt + 1}): ${e.message}", e)
                if (attempt < maxRetries - 1) {
                    delay(1000)
                } else {
                    return false
                }
            }
        }
        // Reached when the last attempt threw IOException, or when maxRetries is below 1.
        return false
    }

    /**
     * 안전한 인쇄 모드 설정
     */
    private suspend fun safeSetHighQualityPrintMode(options: BmpPrintOptions): Boolean {
        return try {
            Log.d("WoosimHighQualityPrinter", "안전한 고품질 인쇄 모드 설정 시작...")

            // 1. 문자 크기 설정 (GS ! 0)
            val textSizeCommand = byteArrayOf(29, 33, 0)
            // A failed write stops the setup here, so the density command is never sent.
            if (!safeWrite(textSizeCommand)) {
                return false
            }
            delay(100)

            // 2. 인쇄 농도 설정 (ESC 7)
            val densityCommand = byteArrayOf(27, 55, options.printDensity.toByte(), -1, 2)
            if (!safeWrite(densityCommand)) {
                return false
            }
            delay(200)

            Log.d("WoosimHighQualityPrinter", "안전한 고품질 인쇄 모드 설정 완료 - 농도: ${options.printDensity}")
            true

        } catch (e: Exception) {
            Log.e("WoosimHighQualityPrinter", "안전한 인쇄 모드 설정 실패", e)
            false
        }
    }

    /**
     * 고품질 프린터 모드 설정
     */
    private suspend fun setHighQualityPrintMode(options: BmpPrintOptions) {
        // Turns a false result into an IOException, so callers cannot ignore the failure.
        if (!safeSetHighQualityPrintMode(options)) {
            throw IOException("인쇄 모드 설정 실패")
        }
    }

}
