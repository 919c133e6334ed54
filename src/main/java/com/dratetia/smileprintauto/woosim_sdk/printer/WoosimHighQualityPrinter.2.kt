package com.dratetia.smileprintauto.woosim_sdk.printer

import android.content.Context
import android.util.Log
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.delay

// This file shows part 2 of 6 of the WoosimHighQualityPrinter class. It covers printer
// initialization, retrying writes to the output stream, and setting the high-quality print mode.
// Used here, declared in other parts:
//   fun isOutputStreamValid(): Boolean
//   suspend fun safeInitializePrinter(): Boolean
class WoosimHighQualityPrinter(
    private val context: Context
) {
    companion object {
        private const val TAG = "WoosimHighQualityPrinter"
    }
    
    private val outputStream: OutputStream?
    
    
    /**
     * 프린터 초기화
     */
    private suspend fun initializePrinter() {
        // Turns a false result into an exception for callers.
        if (!safeInitializePrinter()) {
            throw IOException("프린터 초기화 실패")
        }
    }
    
    /**
     * 안전한 스트림 쓰기 함수 (재시도 지원)
     */
    private suspend fun safeWrite(data: ByteArray, retryCount: Int = 1): Boolean {
        // With retryCount 0 or less no attempt runs and false is returned; the default of 1 means
        // one try with no wait.
        repeat(retryCount) { attempt ->
            try {
                if (!isOutputStreamValid()) {
                    Log.e(TAG, "출력 스트림이 유효하지 않음 (attempt ${attempt + 1})")
                    if (attempt < retryCount - 1) {
                        delay(500) // 재시도 전 잠시 대기
                        // Moves on to the next attempt; the last attempt returns false here
                        // instead.
                        return@repeat
                    }
                    return false
                }
                
                outputStream!!.write(data)
                outputStream!!.flush()
                delay(2) // 각 명령어 후 2ms 대기
                return true
                
            } catch (e: IOException) {
                Log.w(TAG, "데이터 쓰기 실패 (attempt ${attempt + 1}/${retryCount}): ${e.message}")
                
                if (attempt < retryCount - 1) {
                    delay(1000) // 재시도 전 1초 대기
                } else {
                    Log.e(TAG, "모든 재시도 실패: ${e.message}", e)
                }
            } catch (e: Exception) {
                Log.e(TAG, "예상치 못한 쓰기 오류 (attempt ${attempt + 1}): ${e.message}", e)
                // Other errors stop on the last attempt; IO errors on the last attempt fall
                // through to the final false.
                if (attempt >= retryCount - 1) return false
                delay(1000)
            }
        }
        
        return false
    }

    /**
     * 안전한 고품질 인쇄 모드 설정
     */
    internal suspend fun safeSetHighQualityPrintMode(options: BmpPrintOptions): Boolean {
        return try {
            Log.d(TAG, "안전한 고품질 인쇄 모드 설정 시작...")
            
            // 1. 문자 크기 기본값 설정
            val setPrintWidthCommand = byteArrayOf(0x1D, 0x21, 0x00) // GS ! 0
            // Uses the default retryCount of 1, so one failed write ends the whole setup.
            if (!safeWrite(setPrintWidthCommand)) return false
            delay(100) // 100ms 초기 대기
            
            // 2. 인쇄 농도 설정
            val setDensityCommand = byteArrayOf(
                0x1B, 0x37, options.printDensity.toByte(), 0xFF.toByte(), 0x02
            ) // ESC 7
            if (!safeWrite(setDensityCommand)) return false
            
            delay(200) // 200ms 대기
            
            Log.d(TAG, "안전한 고품질 인쇄 모드 설정 완료 - 농도: ${options.printDensity}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "안전한 인쇄 모드 설정 실패", e)
            false
        }
    }

}
