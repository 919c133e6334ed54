/*
 * Drives a receipt printer by writing command byte arrays, built by EscPosCommands, to an
 * OutputStream that the caller supplies. Two fields hold all the shared state: the nullable stream
 * and an initialized flag. setOutputStream must be called before anything can print. printText and
 * printImage run initializePrinter on their own whenever the flag is false. Header, footer and
 * test-page printing are built from printText and sendCommand calls. Each sendCommand writes and
 * flushes on the IO dispatcher and then pauses, so every step costs at least 200 ms. getStatus
 * works out the connection state from the two fields alone.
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

/**
 * WSP-i450 프린터 서비스
 */
class WSPi450Printer {

    /**
     * Fixed pauses and print-area sizes used by every command sent from this class.
     */
    companion object {
        private const val TAG = "WSPi450Printer"

        // 지연 시간
        private const val COMMAND_DELAY = 200L        // 명령 간 기본 지연 시간
        private const val LONG_COMMAND_DELAY = 500L   // 초기화/이미지 등 긴 지연

        // 인쇄 영역 설정
        private const val MAX_IMAGE_WIDTH = 384
        /**
         * Passed to getDashLine as the length of the separator lines in the header and the footer.
         */
        private const val MAX_LINE_WIDTH = 32
    }

    /**
     * A null value means no connection. Every send reads this field, and disconnect sets it back
     * to null.
     */
    private var outputStream: OutputStream? = null
    /**
     * Only a successful initializePrinter sets this to true. setOutputStream and disconnect clear
     * it, so the next printText or printImage sends the init command again.
     */
    private var isInitialized = false

    /**
     * OutputStream 설정
     */
    fun setOutputStream(stream: OutputStream) {
        outputStream = stream
        // A new stream counts as a fresh connection, so the printer has to be initialized again
        // before it prints.
        isInitialized = false
        Log.d(TAG, "OutputStream set")
    }

    /**
     * 연결 해제
     */
    fun disconnect() {
        try {
            // The stream and the initialized flag are cleared before close(), so getStatus
            // reports DISCONNECTED even if close() throws.
            val stream = outputStream
            outputStream = null
            isInitialized = false
            stream?.close()
            Log.d(TAG, "Printer disconnected")
        } catch (e: IOException) {
            Log.e(TAG, "Error closing output stream", e)
        }
    }

    /**
     * 명령 전송
     */
    private suspend fun sendCommand(command: ByteArray, longDelay: Boolean = false): Boolean {
        // A missing stream or an IOException gives false instead of throwing. Other exceptions
        // reach the caller, and every public print method wraps its work in a catch of Exception.
        return withContext(Dispatchers.IO) {
            try {
                // The field is copied into a local, so the null check and the write use the same
                // reference even if disconnect clears the field in between.
                val stream = outputStream
                if (stream == null) {
                    Log.e(TAG, "OutputStream is null")
                    return@withContext false
                }

                stream.write(command)
                stream.flush()

                // 명령 종류에 따른 지연
                val delayTime = if (longDelay) LONG_COMMAND_DELAY else COMMAND_DELAY
                // The pause follows the flush, so each send blocks its caller for 200 ms, or 500
                // ms when longDelay is true.
                delay(delayTime)

                Log.d(TAG, "Command sent: ${command.size} bytes (delay: ${delayTime}ms)")
                true
            } catch (e: IOException) {
                Log.e(TAG, "Failed to send command", e)
                false
            }
        }
    }

    /**
     * 프린터 초기화
     */
    suspend fun initializePrinter(): Boolean {
        // A successful init takes at least 1.5 s: 500 ms of long delay after ESC @ plus the 1000
        // ms wait.
        Log.d(TAG, "Initializing printer...")

        // 1단계: ESC @ (초기화)
        val initSuccess = sendCommand(EscPosCommands.INIT, longDelay = true)
        if (!initSuccess) {
            Log.e(TAG, "Failed to initialize printer")
            return false
        }

        // 2단계: 안정화 대기
        delay(1000)

        // The flag is set only after the send has succeeded and the wait has finished, so a failed
        // send leaves the printer reported as NOT_INITIALIZED.
        isInitialized = true
        Log.d(TAG, "Printer initialized successfully")
        return true
    }

    /**
     * 텍스트 출력
     */
    suspend fun printText(
        text: String,
        align: ByteArray = EscPosCommands.ALIGN_LEFT,
        fontSize: ByteArray = EscPosCommands.FONT_SIZE_NORMAL,
        addNewLine: Boolean = true
    ): Boolean {
        // Lazy init: the first print on a new stream first pays the full initialization cost.
        if (!isInitialized) {
            Log.w(TAG, "Printer not initialized, initializing now...")
            if (!initializePrinter()) {
                return false
            }
        }

        Log.d(TAG, "Printing text: $text")

        // Any exception thrown while building the encoded text ends up here as false.
        return try {
            // 1. 정렬 설정
            Log.d(TAG, "Setting alignment...")
            // Alignment and font size are sent on every call. With the defaults and a newline, one
            // line takes four sends, which is at least 800 ms of pauses.
            if (!sendCommand(align)) {
                Log.e(TAG, "Failed to set alignment")
                return false
            }

            // 2. 폰트 크기 설정
            Log.d(TAG, "Setting font size...")
            if (!sendCommand(fontSize)) {
                Log.e(TAG, "Failed to set font size")
                return false
            }

            // 3. 한글 텍스트 전송
            Log.d(TAG, "Encoding and sending text: $text")
            val textCommand = EscPosCommands.getKoreanTextCommand(text)

            if (!sendCommand(textCommand)) {
                Log.e(TAG, "Failed to send encoded text")
                return false
            }

            // 4. 줄바꿈
            if (addNewLine) {
                Log.d(TAG, "Adding newline...")
                // Sends a single line-feed byte after the text.
                if (!sendCommand(byteArrayOf(0x0A))) {
                    Log.e(TAG, "Failed to add newline")
                    return false
                }
            }

            Log.d(TAG, "Text printed successfully: $text")
            true

        } catch (e: Exception) {
            Log.e(TAG, "Error printing text: $text", e)
            false
        }
    }

    /**
     * 이미지 출력
     */
    suspend fun printImage(bitmap: Bitmap): Boolean {
        if (!isInitialized) {
            Log.w(TAG, "Printer not initialized, initializing now...")
            if (!initializePrinter()) {
                return false
            }
        }

        Log.d(TAG, "Printing image: ${bitmap.width}x${bitmap.height}")

        try {
            // 이미지 변환
            val imageCommand = EscPosCommands.rasterBitImage(bitmap, MAX_IMAGE_WIDTH)

            if (imageCommand.isEmpty()) {
                Log.e(TAG, "Failed to convert image to raster format")
                return false
            }

            // 왼쪽 정렬
            if (!sendCommand(EscPosCommands.ALIGN_LEFT)) {
                Log.e(TAG, "Failed to set left alignment for image")
                return false
            }

            // 이미지 전송 (긴 지연)
            if (!sendCommand(imageCommand, longDelay = true)) {
                Log.e(TAG, "Failed to send image data")
                return false
            }

            // 여백 추가
            sendCommand(EscPosCommands.getEmptyLines(2))

            Log.d(TAG, "Image printed successfully")
            return true

        } catch (e: Exception) {
            Log.e(TAG, "Error printing image", e)
            return false
        }
    }

    /**
     * 용지 절단
     */
    suspend fun cutPaper(partial: Boolean = false): Boolean {
        Log.d(TAG, "Cutting paper (partial: $partial)")
        // Partial chooses CUT_PAPER_PARTIAL; otherwise the full CUT_PAPER command is used.
        val cutCommand = if (partial) EscPosCommands.CUT_PAPER_PARTIAL else EscPosCommands.CUT_PAPER

        // 출력 완료 후 약간의 공백
        sendCommand(EscPosCommands.getEmptyLines(3))

        // 실제 절단 명령
        val success = sendCommand(cutCommand)

        if (success) {
            Log.d(TAG, "Paper cut successfully")
        } else {
            Log.e(TAG, "Failed to cut paper")
        }
        return success
    }

    /**
     * 헤더 인쇄
     */
    suspend fun printHeader(
        storeName: String = "WSP-i450 프린터",
        showDateTime: Boolean = true
    ): Boolean {
        // Prints the store name at double size and centered, then a dash line, then the optional
        // timestamp, then one blank line, stopping at the first failure.
        return try {
            Log.d(TAG, "Printing header")

            // 매장명
            Log.d(TAG, "Printing store name: $storeName")
            if (!printText(
                    text = storeName,
                    align = EscPosCommands.ALIGN_CENTER,
                    fontSize = EscPosCommands.FONT_SIZE_DOUBLE
                )) {
                Log.e(TAG, "Failed to print store name")
                return false
            }

            // 구분선
            Log.d(TAG, "Printing separator line")
            if (!printText(
                    text = EscPosCommands.getDashLine(MAX_LINE_WIDTH),
                    align = EscPosCommands.ALIGN_CENTER
                )) {
                Log.e(TAG, "Failed to print separator line")
                return false
            }

            // 날짜/시간
            if (showDateTime) {
                // Locale.ENGLISH keeps the digits and format the same whatever the device locale
                // is.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                val currentTime = dateFormat.format(Date())
                Log.d(TAG, "Printing datetime: $currentTime")

                // 명령 간 짧은 지연만 추가
                delay(100)

                if (!printText(
                        text = currentTime,
                        align = EscPosCommands.ALIGN_CENTER
                    )) {
                    Log.e(TAG, "Failed to print datetime")
                    return false
                }
            }

            // 빈 줄 추가
            Log.d(TAG, "Adding empty line")
            // This goes through sendCommand directly. The printText calls above have already made
            // sure the printer is initialized.
            if (!sendCommand(EscPosCommands.getEmptyLines(1))) {
                Log.e(TAG, "Failed to add empty line")
                return false
            }

            Log.d(TAG, "Header printed successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error printing header", e)
            false
        }
    }

    /**
     * 푸터 인쇄
     */
    suspend fun printFooter(message: String = "감사합니다"): Boolean {
        return try {
            Log.d(TAG, "Printing footer")

            // 빈 줄
            if (!sendCommand(EscPosCommands.getEmptyLines(1))) {
                return false
            }

            // 구분선
            if (!printText(
                    text = EscPosCommands.getDashLine(MAX_LINE_WIDTH),
                    align = EscPosCommands.ALIGN_CENTER
                )) {
                return false
            }

            // 메시지
            if (!printText(
                    text = message,
                    align = EscPosCommands.ALIGN_CENTER,
                    fontSize = EscPosCommands.FONT_SIZE_NORMAL
                )) {
                return false
            }

            // 빈 줄
            if (!sendCommand(EscPosCommands.getEmptyLines(2))) {
                return false
            }

            Log.d(TAG, "Footer printed successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error printing footer", e)
            false
        }
    }

    /**
     * 테스트 출력
     */
    suspend fun printTestPage(): Boolean {
        return try {
            Log.d(TAG, "Printing test page")

            // 프린터 초기화
            if (!initializePrinter()) {
                return false
            }

            // 헤더
            if (!printHeader("WSP-i450 테스트 페이지")) {
                return false
            }

            // 테스트 내용
            if (!printText("프린터 연결 상태: 정상", align = EscPosCommands.ALIGN_LEFT)) return false
            // The time prints as raw epoch milliseconds, not in the header's date format.
            if (!printText("인쇄 시간: ${System.currentTimeMillis()}", align = EscPosCommands.ALIGN_LEFT)) return false
            if (!printText("한글 출력 테스트: 가나다라마바사", align = EscPosCommands.ALIGN_LEFT)) return false
            if (!printText("영문 출력 테스트: ABCDEFG", align = EscPosCommands.ALIGN_LEFT)) return false
            if (!printText("숫자 출력 테스트: 1234567890", align = EscPosCommands.ALIGN_LEFT)) return false

            // 푸터
            if (!printFooter("테스트 완료")) {
                return false
            }

            // 절단
            if (!cutPaper()) {
                return false
            }

            Log.d(TAG, "Test page printed successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error printing test page", e)
            false
        }
    }

    /**
     * 프린터 상태 확인
     */
    fun getStatus(): PrinterStatus {
        // The stream is checked first, so a cleared stream reports DISCONNECTED whatever the flag
        // holds.
        return when {
            outputStream == null -> PrinterStatus.DISCONNECTED
            !isInitialized -> PrinterStatus.NOT_INITIALIZED
            else -> PrinterStatus.READY
        }
    }

    /**
     * 프린터 상태 enum
     */
    enum class PrinterStatus {
        READY,          // 준비 완료
        NOT_INITIALIZED, // 초기화되지 않음
        DISCONNECTED,    // 연결 해제
        ERROR           // 오류
    }
}
