/*
 * Keeps a process-wide print log in two places: a StateFlow of recent events, newest first and
 * capped at 100, for observers, and a text file of timestamped lines that also receives request,
 * response and error records. Until init sets the file, file writes are skipped while in-memory
 * events still accumulate, and file write failures are swallowed.
 */
package com.dratetia.smileprintauto.ipp

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * IPP 인쇄 이벤트 로깅
 *
 * 인메모리 로그 버퍼 + 파일 로그 저장.
 */
object IppPrintEventLog {

    private const val MAX_EVENTS = 100
    private const val LOG_FILE_NAME = "ipp_server.log"
    /**
     * Threshold in bytes (524,288), checked before each write, so the file can pass it by one
     * line.
     */
    private const val MAX_LOG_SIZE = 512 * 1024  // 512KB

    private val _events = MutableStateFlow<List<PrintEvent>>(emptyList())
    val events: StateFlow<List<PrintEvent>> = _events.asStateFlow()

    private var logFile: File? = null
    private val dateFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(context: Context) {
        logFile = File(context.getExternalFilesDir(null), LOG_FILE_NAME)
        // 초기화 로그
        writeToFile("=== IPP 로그 초기화 ===")
    }

    /**
     * 이벤트 기록 (인메모리 + 파일).
     */
    fun addEvent(
        jobId: Int,
        type: PrintEventType,
        message: String
    ) {
        val event = PrintEvent(jobId = jobId, type = type, message = message)
        // update may rerun this lambda when writers race, so it only builds a new list from the
        // one it is given.
        _events.update { list ->
            val current = list.toMutableList()
            current.add(0, event)  // 최신이 위
            if (current.size > MAX_EVENTS) {
                // With 101 entries after the insert, take(100) drops the oldest one, which sits at
                // the end.
                current.take(MAX_EVENTS)
            } else {
                current
            }
        }
        writeToFile("#$jobId [$type] $message")
    }

    /**
     * HTTP 요청 로그 (raw 요청 정보).
     */
    fun logRequest(method: String, path: String, from: String, size: Int) {
        writeToFile("→ $method $path from=$from (${size}bytes)")
    }

    /**
     * HTTP 응답 로그.
     */
    fun logResponse(path: String, statusCode: Int, size: Int) {
        // Status is written in hex, e.g. 1024 becomes 0x400.
        writeToFile("← $path status=0x${statusCode.toString(16)} (${size}bytes)")
    }

    /**
     * 에러 로그.
     */
    fun logError(tag: String, message: String, throwable: Throwable? = null) {
        // The stack trace is cut to 500 characters; trim removes the trailing space when there is
        // none.
        val stack = throwable?.stackTraceToString()?.take(500) ?: ""
        writeToFile("ERROR [$tag] $message $stack".trim())
    }

    /**
     * 이벤트 초기화.
     */
    fun clear() {
        // Only the in-memory list is cleared; the file is left untouched.
        _events.value = emptyList()
    }

    /**
     * 특정 Job 관련 로그 조회.
     */
    fun getEventsForJob(jobId: Int): List<PrintEvent> {
        return _events.value.filter { it.jobId == jobId }
    }

    /**
     * 로그 파일 경로 반환.
     */
    fun getLogFilePath(): String? = logFile?.absolutePath

    // ===== 파일 로그 =====

    private fun writeToFile(message: String) {
        try {
            val file = logFile ?: return
            // 로그 파일 크기 제한
            if (file.exists() && file.length() > MAX_LOG_SIZE) {
                val lines = file.readLines()
                // Keeps the newer half, e.g. 1000 lines lose the first 500.
                val half = lines.drop(lines.size / 2)
                file.writeText(half.joinToString("\n") + "\n")
            }
            // SimpleDateFormat is not thread-safe, so formatting is serialized on the shared
            // instance.
            val timestamp = synchronized(dateFormat) { dateFormat.format(Date()) }
            file.appendText("$timestamp $message\n")
        } catch (_: Exception) {
            // 파일 쓰기 실패 시 무시
        }
    }
}
