package com.dratetia.smileprintauto.printer

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows part of the WoosimLibPrinter class: the test-page routine that prints a
// sample sequence for 113 mm paper and reports whether every step succeeded. The class's
// other members are declared elsewhere. The members used here are:
//   suspend fun initializePrinter(): Boolean
//   suspend fun printText(text: String, alignment: Int = 0, magnify: Int = 0, bold: Boolean = false): Boolean
//   suspend fun printHeader(text: String, bold: Boolean = false, level: Int = 0): Boolean
//   suspend fun printFooter(message: String): Boolean
//   suspend fun cutPaper(partial: Boolean = false): Boolean
class WoosimLibPrinter {

    companion object {
        private const val TAG = "WoosimLibPrinter"
    }

    /**
     * Print comprehensive test page for 113mm paper
     * Tests both Korean and English text printing with different sizes and alignments
     */
    suspend fun printTestPage(): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Printing test page for 113mm paper")

            // Initialization must succeed first, and every step below returns false at its first
            // failure, so a failed run may leave a partly printed page with no cut.
            if (!initializePrinter()) return@withContext false

            // Header
            if (!printHeader("WoosimLib 테스트 (113mm 폭)")) return@withContext false

            // Printer information
            if (!printText("프린터 라이브러리: WoosimLib (Fallback)")) return@withContext false
            // 832 dots at 203 dpi is about 4.10 in, or about 104 mm.
            if (!printText("용지 폭: 113mm (832px @ 203DPI)")) return@withContext false

            // Connection status
            if (!printText("연결 상태: 정상")) return@withContext false

            // Timestamp
            val timestamp = "인쇄 시간: ${System.currentTimeMillis()}"
            // The time is printed as raw epoch milliseconds, not as a formatted date.
            if (!printText(timestamp)) return@withContext false

            // Korean text test
            if (!printText("한글 출력 테스트: 가나다라마바사아자차카타파하")) return@withContext false

            // English text test
            val testText = "영문 출력 테스트: ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            if (!printText(testText)) return@withContext false

            // Numbers test
            if (!printText("숫자 출력 테스트: 1234567890")) return@withContext false

            // Test different text sizes
            if (!printText("일반 크기 텍스트", 0, 0)) return@withContext false
            // Each label names the magnify value it is printed with, covering 0 through 3.
            if (!printText("2배 너비 텍스트", 0, 1)) return@withContext false
            if (!printText("2배 높이", 0, 2)) return@withContext false
            if (!printText("2배 크기", 0, 3)) return@withContext false

            // Test alignment
            if (!printText("왼쪽 정렬 텍스트", 0)) return@withContext false
            // Alignment codes 0, 1 and 2 match the left, center and right labels.
            if (!printText("중앙 정렬 텍스트", 1)) return@withContext false
            if (!printText("오른쪽 정렬 텍스트", 2)) return@withContext false

            // Footer
            if (!printFooter("WoosimLib 113mm 테스트 완료")) return@withContext false

            // Cut paper
            if (!cutPaper()) return@withContext false

            Log.d(TAG, "Test page printed successfully for 113mm")
            true
        } catch (e: Exception) {
            // Any exception from a step, cancellation included, is logged and returned as false
            // rather than rethrown.
            Log.e(TAG, "Failed to print test page", e)
            false
        }
    }

}
