/*
 * Turns a bitmap into a one-page PDF and pushes it straight to a network printer over a raw TCP
 * socket, returning true once all bytes are written and false otherwise. The printer address comes
 * from the dynamicIp argument or, failing that, from the AppSettings preferences, which also
 * supply the rotation and paper-size settings. Data flows from optional landscape rotation, to
 * aspect-preserving fitting on the page, to an in-memory PDF, to a PJL-wrapped stream on port
 * 9100. All work runs on Dispatchers.IO, and every exception is caught and turned into false.
 */
package com.dratetia.smileprintauto.fcm

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.util.Log

import java.io.ByteArrayOutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun printToSystemPrinterBlock(
    dynamicIp: String?,
    service: ForegroundPrintService,
    bitmap: Bitmap,
    customPageWidth: Int,
    customPageHeight: Int
): Boolean = withContext(Dispatchers.IO) {
    try {
        // A non-empty dynamicIp always wins; null or an empty string falls back to the saved
        // system_printer_ip, which may itself be null.
        val systemPrinterIp = if (!dynamicIp.isNullOrEmpty()) {
            Log.d("ForegroundPrintService", "🖨️ FCM에서 제공된 동적 IP 사용: $dynamicIp")
            dynamicIp
        } else {
            val ip = service.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                .getString("system_printer_ip", null)
            Log.d("ForegroundPrintService", "🖨️ SharedPreferences에서 저장된 IP 사용: $ip")
            ip
        }
        val prefs = service.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        val savedPrinterName = prefs.getString("system_printer_name", null)

        Log.d("ForegroundPrintService", "🖨️ ===== 시스템 프린터 인쇄 시작 =====")
        Log.d("ForegroundPrintService", "🖨️ 프린터 이름: ${savedPrinterName ?: "미설정"}")
        Log.d("ForegroundPrintService", "🖨️ 프린터 IP: ${systemPrinterIp ?: "미설정"}")
        Log.d("ForegroundPrintService", "🖨️ IP 출처: ${if (!dynamicIp.isNullOrEmpty()) "FCM 메시지" else "SharedPreferences"}")

        // Stops before any bitmap or PDF work when neither source gave a usable address.
        if (systemPrinterIp.isNullOrEmpty()) {
            Log.e("ForegroundPrintService", "❌ 시스템 프린터 IP가 설정되지 않음")
            return@withContext false
        }

        // 설정값 읽기 (rotateHorizontalImage: Boolean 타입)
        val rotateHorizontalImage = prefs.getBoolean("auto_rotate_landscape", false)

        // 회전 설정이 켜져 있을 때만 처리
        val finalBitmap = if (rotateHorizontalImage) {
            // 비율 기준값: 기본 1.5 (1200x800 = 1.5, 1280x800 = 1.6 등)
            val aspectRatioThreshold = prefs.getFloat("auto_rotate_aspect_ratio", 1.5f)

            // Example: 1000x800 gives 1.25, below the default 1.5 threshold, so the image prints
            // unrotated; portrait or square images never rotate whatever the threshold.
            val aspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()

            // 가로 이미지이고, 기준 비율 이상일 때만 회전
            if (bitmap.width > bitmap.height && aspectRatio >= aspectRatioThreshold) {
                Log.d("ForegroundPrintService", "🔄 가로 이미지 감지 (${bitmap.width}x${bitmap.height})")
                Log.d("ForegroundPrintService", "🔄 가로:세로 비율 = $aspectRatio (기준: $aspectRatioThreshold 이상)")
                Log.d("ForegroundPrintService", "🔄 90도 시계방향 회전 수행")

                val matrix = Matrix().apply {
                    postRotate(90f)
                }

                // The rotation swaps width and height, so 1200x800 becomes 800x1200, and
                // filter=true smooths the result; this new bitmap is recycled later in this
                // function.
                Bitmap.createBitmap(
                    bitmap, 0, 0,
                    bitmap.width, bitmap.height,
                    matrix, true
                ).also {
                    Log.d("ForegroundPrintService", "🔄 회전 후 크기: ${it.width}x${it.height}")
                }
            } else {
                if (bitmap.width > bitmap.height) {
                    Log.d("ForegroundPrintService", "🔄 가로 이미지지만 비율이 기준 미달 (${bitmap.width}x${bitmap.height})")
                    Log.d("ForegroundPrintService", "🔄 가로:세로 비율 = $aspectRatio < $aspectRatioThreshold")
                    Log.d("ForegroundPrintService", "🔄 회전하지 않음")
                }
                bitmap
            }
        } else {
            Log.d("ForegroundPrintService", "🔄 가로 이미지 자동 회전 기능 꺼짐 (auto_rotate_landscape = false)")
            bitmap
        }

        // 1. PDF 생성
        Log.d("ForegroundPrintService", "📄 PDF 생성 시작...")

        // PDF 문서 생성
        val pdfDocument = PdfDocument()

        // customPageWidth/Height가 전달되면 최우선으로 사용
        val pageWidth: Int
        val pageHeight: Int
        val sizeSource: String

        // Both values must be positive for the caller's size to be used; a zero or negative value
        // in either one falls through to the saved paper preset.
        if (customPageWidth > 0 && customPageHeight > 0) {
            // FCM에서 크기 정보가 전달되었으면 무조건 사용
            pageWidth = customPageWidth
            pageHeight = customPageHeight
            sizeSource = "FCM 메시지"
            Log.d("ForegroundPrintService", "📄 용지 크기 출처: $sizeSource (최우선)")
        } else {
            // 전달된 크기가 없으면 SharedPreferences에서 가져옴
            val paperSize = prefs.getString("system_printer_paper_size", "A4") ?: "A4"
            // Sizes are PDF points (1/72 inch), and any unrecognized paper name is treated as A4.
            when (paperSize) {
                "A5" -> {
                    pageWidth = 420
                    pageHeight = 595
                    sizeSource = "설정값 (A5)"
                    Log.d("ForegroundPrintService", "📄 용지 크기 출처: SharedPreferences (A5)")
                }
                "B5" -> {
                    pageWidth = 516
                    pageHeight = 729
                    sizeSource = "설정값 (B5)"
                    Log.d("ForegroundPrintService", "📄 용지 크기 출처: SharedPreferences (B5)")
                }
                else -> {
                    pageWidth = 595
                    pageHeight = 842
                    sizeSource = "설정값 (A4)"
                    Log.d("ForegroundPrintService", "📄 용지 크기 출처: SharedPreferences (A4 기본값)")
                }
            }
        }
        Log.d("ForegroundPrintService", "📄 용지 크기: ${pageWidth}x${pageHeight} points ($sizeSource)")

        // Page number 1 because the document holds exactly this one page.
        val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
        val page = pdfDocument.startPage(pageInfo)

        // Canvas에 bitmap 그리기
        val canvas = page.canvas
        val paint = Paint()
        paint.color = Color.WHITE
        // Fills the whole page white so the margins left around the centered image stay blank.
        canvas.drawRect(0f, 0f, pageWidth.toFloat(), pageHeight.toFloat(), paint)

        // finalBitmap은 회전이 적용된 bitmap
        val imageWidth: Int
        val imageHeight: Int
        val offsetX: Float
        val offsetY: Float

        val bitmapRatio = finalBitmap.width.toFloat() / finalBitmap.height.toFloat()
        val pageRatio = pageWidth.toFloat() / pageHeight.toFloat()

        // Fit-inside scaling: a 1200x800 image (ratio 1.5) on A4 (595/842 ≈ 0.707) takes this
        // branch, giving 595x396 with offsetY (842-396)/2 = 223.
        if (bitmapRatio > pageRatio) {
            // 📌 조건: 가로로 긴 이미지 (width / height > pageWidth / pageHeight)
            // 용지의 너비를 기준으로 설정하고, 높이를 비율에 맞춥니다.
            imageWidth = pageWidth
            imageHeight = (pageWidth / bitmapRatio).toInt()

            offsetX = 0f // X축 오프셋 없음

            // Y축 중앙 정렬을 위한 오프셋
            offsetY = (pageHeight - imageHeight) / 2f
        } else {
            // 📌 조건: 세로로 긴 이미지 또는 용지 비율과 같거나 Y축으로 꽉 차는 경우
            // 용지의 높이를 기준으로 설정하고, 너비를 비율에 맞춥니다.
            imageHeight = pageHeight
            // Example: 800x1200 (ratio ≈ 0.667) on A4 gives height 842, width (842*0.667).toInt()
            // = 561 and offsetX (595-561)/2 = 17.
            imageWidth = (pageHeight * bitmapRatio).toInt()

            // X축 중앙 정렬
            offsetX = (pageWidth - imageWidth) / 2f

            offsetY = 0f // Y축 오프셋 없음
        }

        Log.d("ForegroundPrintService", "📄 이미지 크기: ${imageWidth}x${imageHeight} points, 오프셋: ($offsetX, $offsetY)")

        // 실제 비트맵 크기 조절
        val scaledBitmap = Bitmap.createScaledBitmap(finalBitmap, imageWidth, imageHeight, true)
        // The bitmap is resampled to the computed point size first, so it is drawn 1:1 at the
        // centering offset on the page canvas.
        canvas.drawBitmap(scaledBitmap, offsetX, offsetY, null)

        // 메모리 정리
        if (scaledBitmap != finalBitmap) {
            // Only intermediate copies are recycled, each only when it differs from its source;
            // the caller's bitmap is never recycled here.
            scaledBitmap.recycle()
        }
        if (finalBitmap != bitmap) {
            finalBitmap.recycle()
        }

        // The page must be finished before writeTo, and the document is closed only after its
        // bytes are captured in memory.
        pdfDocument.finishPage(page)

        // PDF를 byte array로 변환
        val outputStream = ByteArrayOutputStream()
        pdfDocument.writeTo(outputStream)
        pdfDocument.close()
        val pdfData = outputStream.toByteArray()

        Log.d("ForegroundPrintService", "📄 PDF 생성 완료 - 크기: ${pdfData.size} bytes")

        // 9100 is the raw printing port; the 30-second value is used as the connect timeout and as
        // the socket read timeout.
        val port = 9100
        val timeout = 30000

        // 3. 소켓 연결 및 전송
        Log.d("ForegroundPrintService", "🔌 Port $port 연결 시도: $systemPrinterIp:$port")

        // use closes the socket on success and on exception, and the inner use closes the output
        // stream before that.
        Socket().use { socket ->
            socket.connect(InetSocketAddress(systemPrinterIp, port), timeout)
            socket.soTimeout = timeout
            Log.d("ForegroundPrintService", "✅ 연결 성공!")

            socket.getOutputStream().use { out ->
                // PJL (Printer Job Language) 명령 구성
                val pjlHeader = buildString {
                    // The header resets the printer with the UEL sequence, opens a PJL job, sets
                    // color, one copy and 600 dpi; ENTER LANGUAGE=PDF must come last so the
                    // following bytes are parsed as PDF.
                    append("\u001B%-12345X")  // UEL (Universal Exit Language)
                    append("@PJL JOB\r\n")
                    append("@PJL SET COLORMODE=COLOR\r\n")
                    append("@PJL SET COPIES=1\r\n")
                    append("@PJL SET RESOLUTION=600\r\n")
                    append("@PJL ENTER LANGUAGE=PDF\r\n")
                }.toByteArray(Charsets.US_ASCII)

                // 1. PJL 헤더 전송
                Log.d("ForegroundPrintService", "📤 PJL 헤더 전송...")
                out.write(pjlHeader)
                out.flush()

                // 2. PDF 데이터 전송
                Log.d("ForegroundPrintService", "📤 PDF 전송 중... (${pdfData.size} bytes)")
                out.write(pdfData)
                out.flush()

                // 3. PJL 종료 명령
                val pjlFooter = buildString {
                    // The footer leaves PDF mode with UEL, ends the job with EOJ, and sends a
                    // final UEL to close the job stream.
                    append("\u001B%-12345X")
                    append("@PJL EOJ\r\n")  // End of Job
                    append("\u001B%-12345X")
                }.toByteArray(Charsets.US_ASCII)

                Log.d("ForegroundPrintService", "📤 PJL 종료 명령 전송...")
                out.write(pjlFooter)
                out.flush()
            }

            Log.d("ForegroundPrintService", "✅ 전송 완료!")
            Log.d("ForegroundPrintService", "✅ ===== 시스템 프린터 인쇄 성공 =====")
        }

        // True only means every byte was written and flushed; nothing is read back from the
        // printer, so it does not confirm the page printed.
        return@withContext true

    } catch (e: SocketTimeoutException) {
        // The specific socket exceptions must precede the generic Exception catch; all three paths
        // differ only in log text and return false.
        Log.e("ForegroundPrintService", "❌ 프린터 연결 타임아웃: ${e.message}", e)
        return@withContext false
    } catch (e: ConnectException) {
        Log.e("ForegroundPrintService", "❌ 프린터 연결 실패: ${e.message}", e)
        return@withContext false
    } catch (e: Exception) {
        Log.e("ForegroundPrintService", "❌ 시스템 프린터 인쇄 실패: ${e.message}", e)
        e.printStackTrace()
        return@withContext false
    }
}
