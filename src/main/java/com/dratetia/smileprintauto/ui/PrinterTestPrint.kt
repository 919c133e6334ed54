/*
 * Sends a test page to a network printer as a raw print job and reports progress to the UI. The
 * bitmap is first turned into PDF bytes, then a TCP socket to the printer's port 9100 carries a
 * PJL header, the PDF bytes and a PJL footer, in that order. Each step writes a message into the
 * shared statusMessage state on the main dispatcher. Failures are mapped to user-facing messages,
 * and isPrinting is always reset at the end.
 */
package com.dratetia.smileprintauto.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableState
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The function never switches to an IO dispatcher, so the blocking connect and writes run on
 * whatever dispatcher the caller uses.
 */
internal suspend fun printTestPage(
    testBitmap: Bitmap,
    context: Context,
    printerIp: MutableState<String>,
    statusMessage: MutableState<String>,
    isPrinting: MutableState<Boolean>
) {
    try {
        // The PDF is built before any connection, so a failure here lands in the generic catch and
        // no socket is opened.
        val pdfData = createPdfFromBitmap(testBitmap, context)

        // Port 9100 (RAW 인쇄)
        val port = 9100
        // This 30000 ms value serves as both the connect timeout and the read timeout.
        val connectionTimeout = 30000  // 30초

        Log.d("SystemPrinter", "Port 9100 연결 시도: ${printerIp.value}:$port")

        withContext(Dispatchers.Main) {
            statusMessage.value = "프린터에 연결 중...\n\nPort 9100 (RAW)\n\n" +
                    "• 50% 컬러 검정 사각형\n" +
                    "• A4 크기 (210×297mm)\n" +
                    "• 보라색 테두리\n"
        }

        val socket = Socket()
        // This throws SocketTimeoutException if 30 s pass without a connection, or
        // ConnectException if the printer refuses it.
        socket.connect(InetSocketAddress(printerIp.value, port), connectionTimeout)
        // soTimeout limits only reads, and this function only writes.
        socket.soTimeout = connectionTimeout

        Log.d("SystemPrinter", "연결 성공!")

        withContext(Dispatchers.Main) {
            statusMessage.value = "연결 성공!\n\n인쇄 작업을 전송하는 중..."
        }

        socket.getOutputStream().use { outputStream ->
            // PJL (Printer Job Language) 명령 구성
            val pjlHeader = buildString {
                // The PJL Universal Exit Language sequence puts the printer into PJL mode before
                // the job commands, each of which ends in CRLF.
                append("\u001B%-12345X")
                append("@PJL JOB\r\n")
                append("@PJL SET COLORMODE=COLOR\r\n")
                append("@PJL SET COPIES=1\r\n")
                append("@PJL SET RESOLUTION=600\r\n")
                // This must be the last header line, because the printer reads the bytes that
                // follow as PDF.
                append("@PJL ENTER LANGUAGE=PDF\r\n")
            }

            Log.d("SystemPrinter", "📤 PJL 헤더 전송...")
            outputStream.write(pjlHeader.toByteArray(Charsets.US_ASCII))
            outputStream.flush()

            withContext(Dispatchers.Main) {
                statusMessage.value = "연결 성공!\n\nPJL 명령 전송 중..."
            }

            // PDF 데이터 전송
            Log.d("SystemPrinter", "📤 PDF 전송 중... (${pdfData.size} bytes)")
            // Flushing after each part pushes the header, the PDF and the footer out in order.
            outputStream.write(pdfData)
            outputStream.flush()

            // PJL 종료 명령
            val pjlFooter = buildString {
                // EOJ closes the job, and the trailing escape sequence returns the printer to PJL
                // mode.
                append("\u001B%-12345X")
                append("@PJL EOJ\r\n")
                append("\u001B%-12345X")
            }

            Log.d("SystemPrinter", "📤 PJL 종료 명령 전송...")
            outputStream.write(pjlFooter.toByteArray(Charsets.US_ASCII))
            outputStream.flush()
        }

        socket.close()
        Log.d("SystemPrinter", "✅ Port 9100 인쇄 성공!")

        withContext(Dispatchers.Main) {
            statusMessage.value = "✅ 인쇄 완료!\n\n" +
                    "Port 9100 (RAW)\n\n" +
                    "프린터 화면을 확인하세요!\n\n" +
                    "• 50% 컬러 검정 사각형\n" +
                    "• A4 크기 (210×297mm)\n" +
                    "• 보라색 테두리\n\n" +
                    "━━━━━━━━━━━━━━━━\n" +
                    "재출력하려면 테스트 인쇄를 다시 눌러주세요."
        }

    } catch (e: SocketTimeoutException) {
        // These specific network catches must stay ahead of the generic Exception catch, or they
        // would never be reached.
        Log.e("SystemPrinter", "타임아웃", e)
        withContext(Dispatchers.Main) {

            statusMessage.value = "❌ 타임아웃\n\n" +
                    "Port 9100: 타임아웃\n\n" +
                    "• IP 주소가 올바른지 확인\n" +
                    "• 프린터가 켜져 있는지 확인\n" +
                    "• 네트워크 연결 확인\n"
        }
    } catch (e: ConnectException) {
        Log.e("SystemPrinter", "연결 실패", e)
        withContext(Dispatchers.Main) {
            statusMessage.value = "❌ 연결 실패\n\n" +
                    "Port 9100: 연결 거부\n\n" +
                    "• 프린터가 켜져 있는지 확인\n" +
                    "• IP 주소 확인\n" +
                    "• 네트워크 케이블 확인\n\n" +
                    "다음 사항을 확인하세요:"
        }
    } catch (e: Exception) {
        Log.e("SystemPrinter", "인쇄 오류", e)
        withContext(Dispatchers.Main) {
            statusMessage.value = "❌ 인쇄 실패\n\n" +
                    "8ong: ${e.message}"
        }
    } finally {
        // Runs after success and after every caught failure, so the printing flag is cleared on
        // the main dispatcher either way.
        withContext(Dispatchers.Main) {
            isPrinting.value = false
        }
    }
}
