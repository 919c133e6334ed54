/*
 * Drives a Woosim receipt printer over a raw OutputStream by writing command byte arrays taken
 * from WoosimCommands and pausing after each write. A caller first hands over a stream with
 * setOutputStream, and every write then goes through sendCommand, which writes, flushes and waits
 * on the IO dispatcher. printText and printImage run initializePrinter lazily while the
 * isInitialized flag is false. The header, footer and test-page methods are built from printText
 * and sendCommand and stop at the first false result. The stream and the flag are the only shared
 * state, and getStatus reads both.
 */
package com.dratetia.smileprintauto.woosim_sdk.printer

import android.graphics.Bitmap
import android.util.Log
import com.dratetia.smileprintauto.printer.WoosimCommands
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class WoosimPrinter {

    companion object {
        private const val TAG = "WoosimPrinter"
        /**
         * Milliseconds that sendCommand waits after each flushed write; LONG_COMMAND_DELAY is used
         * for the init command and image data.
         */
        private const val COMMAND_DELAY = 150L
        private const val LONG_COMMAND_DELAY = 400L
        /**
         * Character count passed to getDashLine for the separator lines in the header and footer.
         */
        private const val MAX_LINE_WIDTH = 32
        /**
         * Passed to rasterBitImage as the width bound for converted images.
         */
        private const val MAX_IMAGE_WIDTH = 384
    }

    private var outputStream: OutputStream? = null
    /**
     * Set to true only after INIT has been sent and the extra 800 ms wait has passed;
     * setOutputStream and disconnect reset it to false.
     */
    private var isInitialized = false

    fun setOutputStream(stream: OutputStream) {
        outputStream = stream
        // A new stream leaves the printer's state unknown, so the next printText or printImage
        // sends INIT again.
        isInitialized = false
        Log.d(TAG, "OutputStream set for Woosim printer")
    }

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

    /**
     * Returns false when there is no stream or the write throws IOException, and other exceptions
     * propagate to the caller. Each call costs at least its delay, so a printText with a newline
     * sends four commands and takes at least 4 × 150 = 600 ms.
     */
    private suspend fun sendCommand(command: ByteArray, longDelay: Boolean = false): Boolean =
        withContext(Dispatchers.IO) {
            try {
                outputStream?.let { stream ->
                    stream.write(command)
                    stream.flush()
                    val delayTime = if (longDelay) LONG_COMMAND_DELAY else COMMAND_DELAY
                    delay(delayTime)
                    Log.d(TAG, "Woosim command sent: ${command.size} bytes (delay: ${delayTime}ms)")
                    true
                } ?: run {
                    Log.e(TAG, "OutputStream is null")
                    false
                }
            } catch (e: IOException) {
                Log.e(TAG, "Failed to send command to Woosim printer", e)
                false
            }
        }

    suspend fun initializePrinter(): Boolean {
        Log.d(TAG, "Initializing Woosim printer...")

        val result = sendCommand(WoosimCommands.INIT, longDelay = true)
        if (!result) {
            Log.e(TAG, "Failed to initialize Woosim printer")
            return false
        }

        // This comes on top of the 400 ms long delay inside sendCommand, so initialization takes
        // at least 1.2 s before the flag is set.
        delay(800)
        isInitialized = true
        Log.d(TAG, "Woosim printer initialized successfully")
        return true
    }

    suspend fun printText(
        text: String,
        align: ByteArray = WoosimCommands.ALIGN_LEFT,
        fontSize: ByteArray = WoosimCommands.FONT_SIZE_NORMAL,
        addNewLine: Boolean = true
    ): Boolean {
        // This is the lazy initialization path, so the first printText on a new stream also pays
        // the initialization time.
        if (!isInitialized) {
            Log.w(TAG, "Woosim printer not initialized, initializing now...")
            if (!initializePrinter()) {
                return false
            }
        }

        Log.d(TAG, "Printing text on Woosim: $text")

        try {
            // Commands go out in a fixed order: alignment, then font size, then the encoded text,
            // then an optional line feed. The method returns false at the first command that
            // fails.
            if (!sendCommand(align)) return false
            if (!sendCommand(fontSize)) return false

            val textBytes = WoosimCommands.encodeKoreanText(text)
            if (!sendCommand(textBytes)) return false

            // With addNewLine set to false, no 0x0A byte is sent after the text.
            if (addNewLine) {
                if (!sendCommand(byteArrayOf(0x0A))) return false
            }

            Log.d(TAG, "Text printed successfully on Woosim")
            return true

        } catch (e: Exception) {
            Log.e(TAG, "Error printing text on Woosim", e)
            return false
        }
    }

    suspend fun printImage(bitmap: Bitmap): Boolean {
        if (!isInitialized) {
            Log.w(TAG, "Woosim printer not initialized, initializing now...")
            if (!initializePrinter()) {
                return false
            }
        }

        Log.d(TAG, "Printing image on Woosim: ${bitmap.width}x${bitmap.height}")

        try {
            val imageData = WoosimCommands.rasterBitImage(bitmap, MAX_IMAGE_WIDTH)
            // An empty byte array from the converter is treated as a conversion failure, and
            // nothing is sent.
            if (imageData.isEmpty()) {
                Log.e(TAG, "Failed to convert image to Woosim raster format")
                return false
            }

            if (!sendCommand(WoosimCommands.ALIGN_LEFT)) {
                Log.e(TAG, "Failed to set left alignment for image on Woosim")
                return false
            }

            if (!sendCommand(imageData, longDelay = true)) {
                Log.e(TAG, "Failed to send image data to Woosim")
                return false
            }

            // The result of this feed is ignored, so the image still counts as printed if only the
            // trailing blank lines fail.
            sendCommand(WoosimCommands.getEmptyLines(2))

            Log.d(TAG, "Image printed successfully on Woosim")
            return true

        } catch (e: Exception) {
            Log.e(TAG, "Error printing image on Woosim", e)
            return false
        }
    }

    /**
     * Unlike printText and printImage, this method does not check isInitialized before sending.
     */
    suspend fun cutPaper(partial: Boolean = false): Boolean {
        Log.d(TAG, "Cutting paper on Woosim (partial: $partial)")

        val cutCommand = if (partial) {
            WoosimCommands.CUT_PAPER_PARTIAL
        } else {
            WoosimCommands.CUT_PAPER
        }

        // The three-line feed's result is ignored, and only the cut command decides the return
        // value.
        sendCommand(WoosimCommands.getEmptyLines(3))

        val success = sendCommand(cutCommand)
        if (success) {
            Log.d(TAG, "Paper cut successfully on Woosim")
        } else {
            Log.e(TAG, "Failed to cut paper on Woosim")
        }

        return success
    }

    /**
     * Prints the store name centred at double size, then a dash line, an optional timestamp and
     * one blank line.
     */
    suspend fun printHeader(storeName: String = "Woosim 프린터", showDateTime: Boolean = true): Boolean {
        Log.d(TAG, "Printing header on Woosim")

        try {
            if (!printText(storeName, WoosimCommands.ALIGN_CENTER, WoosimCommands.FONT_SIZE_DOUBLE)) {
                return false
            }

            if (!printText(WoosimCommands.getDashLine(MAX_LINE_WIDTH), WoosimCommands.ALIGN_CENTER)) {
                return false
            }

            if (showDateTime) {
                // Locale.ENGLISH keeps the formatted output independent of the device locale, and
                // the 19-character result fits within MAX_LINE_WIDTH of 32.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                val currentDateTime = dateFormat.format(Date())
                Log.d(TAG, "Printing datetime on Woosim: $currentDateTime")

                delay(100)

                if (!printText(currentDateTime, WoosimCommands.ALIGN_CENTER)) {
                    Log.e(TAG, "Failed to print datetime on Woosim")
                    return false
                }
            }

            if (!sendCommand(WoosimCommands.getEmptyLines(1))) return false

            Log.d(TAG, "Header printed successfully on Woosim")
            return true

        } catch (e: Exception) {
            Log.e(TAG, "Error printing header on Woosim", e)
            return false
        }
    }

    /**
     * Prints a blank line, a dash line, the centred message at normal size and two trailing blank
     * lines.
     */
    suspend fun printFooter(message: String = "감사합니다"): Boolean {
        Log.d(TAG, "Printing footer on Woosim")

        try {
            if (!sendCommand(WoosimCommands.getEmptyLines(1))) return false

            if (!printText(WoosimCommands.getDashLine(MAX_LINE_WIDTH), WoosimCommands.ALIGN_CENTER)) {
                return false
            }

            if (!printText(message, WoosimCommands.ALIGN_CENTER, WoosimCommands.FONT_SIZE_NORMAL)) {
                return false
            }

            if (!sendCommand(WoosimCommands.getEmptyLines(2))) return false

            Log.d(TAG, "Footer printed successfully on Woosim")
            return true

        } catch (e: Exception) {
            Log.e(TAG, "Error printing footer on Woosim", e)
            return false
        }
    }

    suspend fun printTestPage(): Boolean {
        Log.d(TAG, "Printing test page on Woosim")

        try {
            // The printer is re-initialized here even when the flag is already true, so every test
            // page starts with INIT.
            if (!initializePrinter()) return false
            if (!printHeader("Woosim 테스트 페이지")) return false
            if (!printText("프린터 모델: Woosim", WoosimCommands.ALIGN_LEFT)) return false
            if (!printText("연결 상태: 정상", WoosimCommands.ALIGN_LEFT)) return false
            // This line prints raw epoch milliseconds, unlike the formatted timestamp in the
            // header.
            if (!printText("인쇄 시간: ${System.currentTimeMillis()}", WoosimCommands.ALIGN_LEFT)) return false
            if (!printText("한글 출력 테스트: 가나다라마바사", WoosimCommands.ALIGN_LEFT)) return false
            if (!printText("영문 출력 테스트: ABCDEFG", WoosimCommands.ALIGN_LEFT)) return false
            if (!printText("숫자 출력 테스트: 1234567890", WoosimCommands.ALIGN_LEFT)) return false
            if (!printFooter("Woosim 테스트 완료")) return false
            if (!cutPaper()) return false

            Log.d(TAG, "Test page printed successfully on Woosim")
            return true

        } catch (e: Exception) {
            Log.e(TAG, "Error printing test page on Woosim", e)
            return false
        }
    }

    /**
     * The order of the checks matters: a null stream reports DISCONNECTED even while the flag is
     * still true.
     */
    fun getStatus(): PrinterStatus {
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
        /**
         * getStatus does not return ERROR.
         */
        ERROR
    }
}
