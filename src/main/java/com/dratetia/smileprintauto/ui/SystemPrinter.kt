/*
 * Sends a bitmap to a network printer over raw TCP port 9100, and checks whether the printer is
 * reachable the same way. printPdfFromBitmap turns the bitmap into PDF bytes, wraps them in a PJL
 * job header and trailer, and returns a PrintResult instead of throwing.
 */
package com.dratetia.smileprintauto.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 네트워크(시스템) 프린터: RAW 포트 9100으로 PJL에 싼 PDF를 보낸다 (printTestPage와 같은 바이트).
 */
object SystemPrinter {
    private const val PORT = 9100

    sealed class PrintResult {
        class Success(val jobId: String) : PrintResult()
        class Failure(val error: String) : PrintResult()
    }

    /** 포트 9100에 3초 안에 연결되면 켜져 있는 것으로 본다 */
    suspend fun checkPrinterStatus(ip: String): Boolean = withContext(Dispatchers.IO) {
        try {
            Socket().use { it.connect(InetSocketAddress(ip, PORT), 3000) }
            true
        } catch (e: Exception) {
            Log.e("SystemPrinter", "연결 실패: $ip", e)
            false
        }
    }

    suspend fun printPdfFromBitmap(context: Context, bitmap: Bitmap, ipAddress: String): PrintResult = withContext(Dispatchers.IO) {
        try {
            // The PDF is built before the socket opens, so a conversion error ends as Failure
            // without contacting the printer.
            val pdfData = createPdfFromBitmap(bitmap, context)
            // The job name is the current time in milliseconds, for example job-1234, so two jobs
            // started in the same millisecond share a name.
            val jobId = "job-${System.currentTimeMillis()}"
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ipAddress, PORT), 30000)
                socket.soTimeout = 30000
                val out = socket.getOutputStream()
                out.write(("\u001B%-12345X@PJL JOB NAME=\"$jobId\"\r\n@PJL SET COLORMODE=COLOR\r\n@PJL SET COPIES=1\r\n" +
                        "@PJL SET RESOLUTION=600\r\n@PJL ENTER LANGUAGE=PDF\r\n").toByteArray(Charsets.US_ASCII))
                out.write(pdfData)
                // The trailer ends the PJL job and repeats the exit sequence after the PDF data.
                out.write("\u001B%-12345X@PJL EOJ\r\n\u001B%-12345X".toByteArray(Charsets.US_ASCII))
                out.flush()
            }
            PrintResult.Success(jobId)
        } catch (e: Exception) {
            Log.e("SystemPrinter", "인쇄 실패", e)
            // A null message falls back to toString, so Failure always carries some text.
            PrintResult.Failure(e.message ?: e.toString())
        }
    }
}

/** 설정 화면의 로그: Logcat에 남긴다 */
object SimpleLogger {
    fun post(context: Context, tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
