/*
 * Prints a receipt header of the store name, a dash line, and optionally the current time, one
 * `printText` call each, pausing `delayMs` after every line. The first line that fails stops the
 * rest and returns false, and any exception is logged and also returns false.
 */
package com.dratetia.smileprintauto.printer

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * 113mm 종이용 헤더 출력
 */
suspend fun WoosimLibPrinter.printHeader(
    delayMs: Int = 50,
    storeName: String = "예시상점",
    showDateTime: Boolean = true
): Boolean {
    return try {
        Log.d("WoosimLibPrinter", "Printing header for 113mm paper with delay: ${delayMs}ms")

        // 스토어명 (가운데 정렬, 크기 3, 굵게)
        if (!printText(storeName, 1, 3, true)) {
            // Returning here means a failed store name prints neither the dash line nor the
            // timestamp.
            return false
        }
        // A zero or negative `delayMs` skips the pause, so the lines are sent back to back.
        if (delayMs > 0) delay(delayMs.toLong())

        // 구분선
        val dashLine = "-".repeat(currentPaperWidth.dashLineLength)
        if (!printText(dashLine, 1)) {
            return false
        }
        if (delayMs > 0) delay(delayMs.toLong())

        // 날짜/시간
        if (showDateTime) {
            // `Locale.ENGLISH` keeps the digits ASCII on any device; the pattern always yields 19
            // characters.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            val currentTime = dateFormat.format(Date())

            if (!printText(currentTime, 1)) {
                return false
            }
            if (delayMs > 0) delay(delayMs.toLong())
        }

        Log.d("WoosimLibPrinter", "Header printed successfully for 113mm")
        return true
    } catch (e: Exception) {
        Log.e("WoosimLibPrinter", "Failed to print header", e)
        return false
    }
}
