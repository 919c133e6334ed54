package com.dratetia.smileprintauto.printer

import android.graphics.Bitmap
import android.util.Log
import java.nio.charset.Charset

/**
 * WOOSIM 프린터 전용 ESC/POS 명령어 생성기
 */
object WoosimCommands {
    
    // WOOSIM 전용 제어 상수
    const val ESC: Byte = 0x1B
    const val GS: Byte = 0x1D
    const val LF: Byte = 0x0A
    const val CR: Byte = 0x0D
    
    // 프린터 초기화
    val INIT = byteArrayOf(ESC, 0x40.toByte())
    
    // 정렬 명령어
    val ALIGN_LEFT = byteArrayOf(ESC, 0x61, 0x00)
    val ALIGN_CENTER = byteArrayOf(ESC, 0x61, 0x01)
    val ALIGN_RIGHT = byteArrayOf(ESC, 0x61, 0x02)
    
    // 폰트 크기 명령어
    val FONT_SIZE_NORMAL = byteArrayOf(ESC, 0x21, 0x00)
    val FONT_SIZE_DOUBLE_HEIGHT = byteArrayOf(ESC, 0x21, 0x10)
    val FONT_SIZE_DOUBLE_WIDTH = byteArrayOf(ESC, 0x21, 0x20)
    val FONT_SIZE_DOUBLE = byteArrayOf(ESC, 0x21, 0x30)
    
    // 용지 절단 명령어
    val CUT_PAPER = byteArrayOf(GS, 0x56, 0x41, 0x00)
    val CUT_PAPER_PARTIAL = byteArrayOf(GS, 0x56, 0x42, 0x01)
    
    /**
     * 비트맵을 래스터 명령어로 변환 (WOOSIM 전용)
     * EscPosCommands로 위임
     */
    fun rasterBitImage(bitmap: Bitmap, maxWidth: Int = 384): ByteArray {
        return EscPosCommands.rasterBitImage(bitmap, maxWidth)
    }
    
    /**
     * 대시 라인 생성
     */
    fun getDashLine(lineWidth: Int = 32): String {
        return "-".repeat(lineWidth)
    }
    
    /**
     * 빈 라인 추가
     */
    fun getEmptyLines(count: Int = 1): ByteArray {
        // A count of 0 gives an empty array, and a negative count throws.
        val emptyLines = ByteArray(count)
        for (i in 0 until count) {
            emptyLines[i] = LF
        }
        return emptyLines
    }
    
    /**
     * 한글 텍스트 인코딩 (WOOSIM 전용)
     */
    fun encodeKoreanText(text: String): ByteArray {
        return try {
            // WOOSIM 프린터는 한글 처리를 위해 EUC-KR 사용
            // 영어와 숫자가 포함된 경우를 고려하여 혼합 처리
            if (text.all { it.code < 128 }) {
                // 영어와 숫자만 있는 경우는 ASCII로 처리
                Log.d("WoosimCommands", "Using ASCII encoding for: $text")
                text.toByteArray(Charset.forName("US-ASCII"))
            } else {
                // 한글이 포함된 경우 EUC-KR 사용
                Log.d("WoosimCommands", "Using EUC-KR encoding for: $text")
                // String.toByteArray replaces characters that EUC-KR cannot map instead of
                // throwing. The fallbacks below therefore run only when a charset is not available
                // on the device.
                text.toByteArray(Charset.forName("EUC-KR"))
            }
        } catch (e: Exception) {
            // 인코딩 실패 시 UTF-8 사용
            Log.w("WoosimCommands", "Failed to encode text with preferred charset, using UTF-8", e)
            try {
                text.toByteArray(Charset.forName("UTF-8"))
            } catch (e2: Exception) {
                Log.e("WoosimCommands", "UTF-8 encoding also failed, using default", e2)
                // UTF-8 is a charset every Java platform must provide, so this last step is
                // reached only in unusual runtimes.
                text.toByteArray()
            }
        }
    }
}
