/*
 * Drives a Woosim receipt printer through an OutputStream supplied by the caller, turning text,
 * bitmaps, headers, footers and cuts into command byte arrays taken from WoosimCommands. Every
 * byte array goes through sendCommand, which writes and flushes on the IO dispatcher and then
 * pauses, so a job is a long chain of suspend calls that stops at the first failed send. The
 * stream and the isInitialized flag are shared by all methods. setOutputStream must come first,
 * and printText and printImage send the initialization sequence themselves while the flag is still
 * false. Failures are reported as a false result rather than thrown.
 */
package com.dratetia.smileprintauto.printer

import android.graphics.Bitmap
import android.util.Log
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Woosim 프린터 전용 출력 로직 */
class WoosimPrinter {

    companion object {
        private const val TAG = "WoosimPrinter"
        /**
         * This pause follows each sendCommand call. One line through printText makes four sends,
         * so it waits 600 ms on top of the writes.
         */
        private const val COMMAND_DELAY = 150L // 명령어 간 대기 시간
        /**
         * Used for the INIT command and for image data, which get this pause instead of
         * COMMAND_DELAY.
         */
        private const val LONG_COMMAND_DELAY = 400L // 긴 명령어 간 대기 시간
        /**
         * Passed as the width limit to rasterBitImage in printImage.
         */
        private const val MAX_IMAGE_WIDTH = 384 // Woosim 프린터 최대 이미지 너비
        /**
         * Column count for the dash lines that printHeader and printFooter print.
         */
        private const val MAX_LINE_WIDTH = 32 // Woosim 프린터 기본 줄 너비
    }

    /**
     * This is null until setOutputStream is called, and null again after disconnect. getStatus
     * reports DISCONNECTED while it is null.
     */
    private var outputStream: OutputStream? = null
    /**
     * Becomes true only after initializePrinter succeeds. It is reset whenever the stream is
     * replaced or closed, so a new connection gets INIT again.
     */
    private var isInitialized = false

    /** 프린터 출력 스트림 설정 */
    fun setOutputStream(stream: OutputStream) {
        outputStream = stream
        // A fresh stream has not received INIT yet, so the next printText or printImage
        // initializes first.
        isInitialized = false
        Log.d(TAG, "OutputStream set for Woosim printer")
    }

    /** 프린터 연결 해제 */
    fun disconnect() {
        try {
            // The stream and the flag are cleared before close(), so getStatus reports
            // DISCONNECTED even if close() throws.
            val stream = outputStream
            outputStream = null
            isInitialized = false
            stream?.close()
            Log.d(TAG, "Woosim printer disconnected")
        } catch (e: IOException) {
            Log.e(TAG, "Error closing output stream", e)
        }
    }

    /** 명령어 전송 (공통) */
    private suspend fun sendCommand(command: ByteArray, longDelay: Boolean = false): Boolean {
        // The blocking write and flush run on the IO dispatcher, so a caller on the main thread is
        // not blocked by the stream.
        return withContext(Dispatchers.IO) {
            try {
                val stream = outputStream
                // Reading the field once into a local keeps the null check and the write on the
                // same object.
                if (stream == null) {
                    Log.e(TAG, "OutputStream is null")
                    return@withContext false
                }

                // An IOException here or in flush becomes a false result. Other exceptions,
                // including coroutine cancellation during delay, propagate to the caller.
                stream.write(command)
                stream.flush()

                // 전송 후 대기
                val delayTime = if (longDelay) LONG_COMMAND_DELAY else COMMAND_DELAY
                // The pause comes after the flush and before success is reported, so consecutive
                // sends are spaced apart.
                delay(delayTime)

                Log.d(TAG, "Woosim command sent: ${command.size} bytes (delay: ${delayTime}ms)")
                true
            } catch (e: IOException) {
                Log.e(TAG, "Failed to send command to Woosim printer", e)
                false
            }
        }
    }

    /** 프린터 초기화 */
    suspend fun initializePrinter(): Boolean {
        Log.d(TAG, "Initializing Woosim printer...")

        // INIT uses the long delay. With the 800 ms pause below, the first job waits about 1.2
        // seconds before anything prints.
        val success = sendCommand(WoosimCommands.INIT, true)
        if (!success) {
            Log.e(TAG, "Failed to initialize Woosim printer")
            return false
        }

        // 초기화 후 추가 대기
        delay(800)

        // The flag is set only on success. After a failed INIT the status stays NOT_INITIALIZED,
        // and the next print tries again.
        isInitialized = true
        Log.d(TAG, "Woosim printer initialized successfully")
        return true
    }

    /** 텍스트 출력 */
    suspend fun printText(
        text: String,
        align: ByteArray = WoosimCommands.ALIGN_LEFT,
        fontSize: ByteArray = WoosimCommands.FONT_SIZE_NORMAL,
        addNewLine: Boolean = true
    ): Boolean {
        // If the caller never ran initializePrinter, the first text job pays the INIT delays.
        if (!isInitialized) {
            Log.w(TAG, "Woosim printer not initialized, initializing now...")
            if (!initializePrinter()) {
                return false
            }
        }

        Log.d(TAG, "Printing text on Woosim: $text")

        // The early returns inside try end the function with false directly. The catch only
        // handles exceptions that sendCommand did not already turn into false.
        return try {
            // 1. 정렬 설정
            if (!sendCommand(align)) {
                return false
            }

            // 2. 폰트 크기 설정
            if (!sendCommand(fontSize)) {
                return false
            }

            // 3. 텍스트 전송 (Woosim 전용 인코딩 사용)
            val encodedText = WoosimCommands.encodeKoreanText(text)
            if (!sendCommand(encodedText)) {
                return false
            }

            // 4. 줄바꿈
            if (addNewLine) {
                // A single line feed byte ends the line. With addNewLine false, the next text
                // continues on the same line.
                if (!sendCommand(byteArrayOf(0x0A))) {
                    return false
                }
            }

            Log.d(TAG, "Text printed successfully on Woosim")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error printing text on Woosim", e)
            false
        }
    }

    /** 비트맵 이미지 출력 */
    suspend fun printImage(bitmap: Bitmap): Boolean {
        if (!isInitialized) {
            Log.w(TAG, "Woosim printer not initialized, initializing now...")
            if (!initializePrinter()) {
                return false
            }
        }

        Log.d(TAG, "Printing image on Woosim: ${bitmap.width}x${bitmap.height}")

        return try {
            // 이미지를 Woosim Raster Bit 형식으로 변환
            val imageCommand = WoosimCommands.rasterBitImage(bitmap, MAX_IMAGE_WIDTH)

            // An empty array counts as a failed conversion, so nothing is sent and the call
            // returns false.
            if (imageCommand.isEmpty()) {
                Log.e(TAG, "Failed to convert image to Woosim raster format")
                return false
            }

            // Woosim 프린터용으로 왼쪽 정렬 보장
            if (!sendCommand(WoosimCommands.ALIGN_LEFT)) {
                Log.e(TAG, "Failed to set left alignment for image on Woosim")
                return false
            }

            val success = sendCommand(imageCommand, true)  // 이미지는 긴 딜레이 필요
            if (!success) {
                Log.e(TAG, "Failed to send image data to Woosim")
                return false
            }

            // 이미지 후 여백
            sendCommand(WoosimCommands.getEmptyLines(2))

            // The result of the trailing margin send is not checked. The method reports success
            // once the image data itself was sent.
            Log.d(TAG, "Image printed successfully on Woosim")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error printing image on Woosim", e)
            false
        }
    }

    /** 용지 자르기 */
    suspend fun cutPaper(partial: Boolean = false): Boolean {
        // Unlike the print methods, cutting does not check isInitialized. The margin send before
        // the cut has its result ignored, so only the cut command decides the return value.
        Log.d(TAG, "Cutting paper on Woosim (partial: $partial)")

        val cutCommand = if (partial) {
            WoosimCommands.CUT_PAPER_PARTIAL
        } else {
            WoosimCommands.CUT_PAPER
        }

        // 자르기 전 여백
        sendCommand(WoosimCommands.getEmptyLines(3))

        val success = sendCommand(cutCommand)

        if (success) {
            Log.d(TAG, "Paper cut successfully on Woosim")
        } else {
            Log.e(TAG, "Failed to cut paper on Woosim")
        }

        return success
    }

    /** 상점 정보 등 헤더 출력 */
    suspend fun printHeader(
        storeName: String = "Woosim 프린터",
        showDateTime: Boolean = true
    ): Boolean {
        Log.d(TAG, "Printing header on Woosim")

        // Each part goes through printText, so a header printed on an uninitialized printer
        // triggers initialization at the store name.
        return try {
            // 상점명 (크게, 가운데 정렬)
            if (!printText(storeName, WoosimCommands.ALIGN_CENTER, WoosimCommands.FONT_SIZE_DOUBLE)) {
                return false
            }

            // 구분선
            val dashLine = WoosimCommands.getDashLine(MAX_LINE_WIDTH)
            if (!printText(dashLine, WoosimCommands.ALIGN_CENTER)) {
                return false
            }

            // 날짜 및 시간
            if (showDateTime) {
                // Locale.ENGLISH keeps the digits and separators ASCII whatever the device locale.
                // HH gives 24-hour time, so five past two in the afternoon prints as 14:05.
                val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date())
                Log.d(TAG, "Printing datetime on Woosim: $currentTime")

                // 날짜 출력 전 추가 대기
                delay(100)

                if (!printText(currentTime, WoosimCommands.ALIGN_CENTER)) {
                    Log.e(TAG, "Failed to print datetime on Woosim")
                    return false
                }
            }

            // 여백
            if (!sendCommand(WoosimCommands.getEmptyLines(1))) {
                return false
            }

            Log.d(TAG, "Header printed successfully on Woosim")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error printing header on Woosim", e)
            false
        }
    }

    /** 하단 안내 문구 출력 */
    suspend fun printFooter(message: String = "감사합니다"): Boolean {
        Log.d(TAG, "Printing footer on Woosim")

        return try {
            // 여백
            if (!sendCommand(WoosimCommands.getEmptyLines(1))) {
                return false
            }

            // 구분선
            val dashLine = WoosimCommands.getDashLine(MAX_LINE_WIDTH)
            if (!printText(dashLine, WoosimCommands.ALIGN_CENTER)) {
                return false
            }

            // 안내 문구
            if (!printText(message, WoosimCommands.ALIGN_CENTER, WoosimCommands.FONT_SIZE_NORMAL)) {
                return false
            }

            // 하단 여백
            if (!sendCommand(WoosimCommands.getEmptyLines(2))) {
                return false
            }

            Log.d(TAG, "Footer printed successfully on Woosim")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error printing footer on Woosim", e)
            false
        }
    }

    /** 테스트 페이지 출력 */
    suspend fun printTestPage(): Boolean {
        Log.d(TAG, "Printing test page on Woosim")

        return try {
            // 초기화
            if (!initializePrinter()) {
                return false
            }

            // 헤더
            if (!printHeader("Woosim 테스트 페이지")) {
                return false
            }

            // 테스트 텍스트 (왼쪽 정렬)
            if (!printText("프린터 모델: Woosim", WoosimCommands.ALIGN_LEFT)) {
                return false
            }
            if (!printText("연결 상태: 정상", WoosimCommands.ALIGN_LEFT)) {
                return false
            }
            // Prints the raw epoch milliseconds, not a formatted time like the one in the header.
            if (!printText("인쇄 시간: ${System.currentTimeMillis()}", WoosimCommands.ALIGN_LEFT)) {
                return false
            }

            // 한글 테스트
            if (!printText("한글 출력 테스트: 가나다라마바사", WoosimCommands.ALIGN_LEFT)) {
                return false
            }
            if (!printText("영문 출력 테스트: ABCDEFG", WoosimCommands.ALIGN_LEFT)) {
                return false
            }
            if (!printText("숫자 출력 테스트: 1234567890", WoosimCommands.ALIGN_LEFT)) {
                return false
            }

            // 푸터
            if (!printFooter("Woosim 테스트 완료")) {
                return false
            }

            // 용지 자르기
            if (!cutPaper()) {
                return false
            }

            Log.d(TAG, "Test page printed successfully on Woosim")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error printing test page on Woosim", e)
            false
        }
    }

    /** 프린터 상태 확인 */
    fun getStatus(): PrinterStatus {
        // The checks run in this order. No stream gives DISCONNECTED; a stream without a
        // successful INIT gives NOT_INITIALIZED; anything else gives READY.
        return when {
            outputStream == null -> PrinterStatus.DISCONNECTED
            !isInitialized -> PrinterStatus.NOT_INITIALIZED
            else -> PrinterStatus.READY
        }
    }

    enum class PrinterStatus {
        READY,
        NOT_INITIALIZED,
        DISCONNECTED,
        ERROR
    }
}
