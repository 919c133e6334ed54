/*
 * Prepares photos for a Bluetooth receipt printer and sends them. printImageWithPrinter gets a
 * socket from the shared BluetoothPrinterManager instance and builds a WoosimHighQualityPrinter on
 * its output stream, using the paper width saved in the AppSettings preferences. It can print a
 * separate header bitmap from createHeaderBitmap, then prints the photo and passes the overlay
 * flags on, so the printer class can stamp the title and date itself. createOverlayBitmap draws a
 * title or logo, a date/time and a watermark onto a copy of a photo, and scales every margin and
 * text size from the photo's own dimensions. autoConnectToPrinter finds a bonded device by
 * address, connects it through the same manager and reports the result on the main dispatcher.
 */
package com.dratetia.smileprintauto.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import com.dratetia.smileprintauto.printer.BluetoothPrinterManager
import com.dratetia.smileprintauto.printer.BmpPrintOptions
import com.dratetia.smileprintauto.printer.WoosimHighQualityPrinter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 프린터 인쇄 관련 유틸리티 함수들
 */

/**
 * 프린터를 통해 이미지를 인쇄하는 함수
 */
suspend fun printImageWithPrinter(
    context: Context,
    bitmap: Bitmap,
    printer: BluetoothDevice,
    scaleOption: String = "width",
    feedLines: Int = 3,
    keepConnectionOpen: Boolean = false,
    titlePrintEnabled: Boolean = false,
    serviceName: String = "즐거운 사진 서비스",
    logoImage: Bitmap? = null,
    printDateTime: Boolean = true,
    overlayPrint: Boolean = false
): Boolean = withContext(Dispatchers.IO) {
    // Any exception thrown by connecting, reading preferences or printing the photo is caught at
    // the end and turned into a false result.
    try {
        // 재사용 가능한 BluetoothManager 사용
        val bluetoothManager = BluetoothPrinterManager.getInstance(context)
        
        // 프린터 연결
        val connected = bluetoothManager.connectToPrinter(printer, 3)
        // connectToPrinter is given 3 as its second argument; a false result stops here before any
        // socket or preference access.
        if (!connected) {
            Log.e("PrinterUtils", "Failed to connect to printer")
            return@withContext false
        }
        
        // 연결된 Bluetooth 소켓 가져오기
        val bluetoothSocket = bluetoothManager.getBluetoothSocket()
        // The socket is read back from the manager rather than returned by the connect call, so a
        // connect that reports success can still leave nothing to write to.
        if (bluetoothSocket == null) {
            Log.e("PrinterUtils", "Bluetooth socket is null after connection")
            return@withContext false
        }
        
        // 설정에서 용지 폭 가져오기
        val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        // 113 is used when no paper_width_mm value was saved; the value is handed to
        // WoosimHighQualityPrinter, which decides how it affects the output.
        val paperWidthMm = prefs.getInt("paper_width_mm", 113)
        Log.d("PrinterUtils", "용지 폭 설정: ${paperWidthMm}mm")
        
        // 소켓 출력 스트림으로 WoosimPrinter 생성
        val woosimPrinter = WoosimHighQualityPrinter(bluetoothSocket.outputStream, context, paperWidthMm)
        
        // 타이틀 프린트가 활성화되고 오버레이가 아닌 경우에만 별도로 출력
        if (!overlayPrint && titlePrintEnabled) {
            // The header print has its own catch, so a failure while drawing or sending the title
            // is only logged and the photo still prints afterwards.
            try {
                // 제목 + 로고를 하나의 비트맵으로 만들기
                val titleBitmap = createHeaderBitmap(serviceName, logoImage)
                
                // Zero feed lines means no paper is advanced between the header and the photo
                // printed right after it.
                val cropOptions = BmpPrintOptions(
                    feedLinesAfterPrint = 0
                )
                
                // titleResult is only logged; the function's return value depends on the photo
                // print alone.
                val titleResult = woosimPrinter.printHighQualityBMP(titleBitmap, cropOptions)
                Log.d("PrinterUtils", "Title print result: $titleResult")
                
            } catch (e: Exception) {
                Log.e("PrinterUtils", "Failed to print title", e)
            }
        }
        
        // 이미지 출력 (카메라/갤러리에서 선택한 사진)
        // overlayPrint 파라미터에 따라 이미지 위에 타이틀과 날짜/시간을 오버레이할 수 있음
        val options = BmpPrintOptions(
            feedLinesAfterPrint = if (feedLines == 0) 0 else feedLines
        )
        
        // When overlayPrint is true the separate header above was skipped, and the title, logo and
        // date flags travel with this photo call instead.
        val imageResult = woosimPrinter.printHighQualityBMP(bitmap, options, overlayPrint, titlePrintEnabled, serviceName, logoImage, printDateTime)
        Log.d("PrinterUtils", "Image print result: $imageResult (feed lines: $feedLines, keepOpen: $keepConnectionOpen)")
        
        // With keepConnectionOpen the socket stays with the BluetoothPrinterManager instance for a
        // later call; connectToPrinter is still called at the start of each print.
        if (keepConnectionOpen) {
            Log.d("PrinterUtils", "Keeping socket open for next print")
            // Do not close connection
        } else {
            // 소켓을 닫기 전에 데이터 전송 대기
            if (feedLines == 0) {
                Log.d("PrinterUtils", "Waiting for data transmission (feed=0)...")
                // With feedLines 0 the wait is 1500 ms, with 1 it is 300 ms, and with any other
                // count there is no wait, giving the last bytes time to go out before the socket
                // is closed.
                kotlinx.coroutines.delay(1500)
            } else if (feedLines == 1) {
                // Wait when feedLines=1 for printer buffer processing
                kotlinx.coroutines.delay(300) // Brief wait for buffer processing
            }
            
            // Close socket after print
            try {
                // A failure to close is logged but does not change the returned print result.
                bluetoothSocket.close()
                Log.d("PrinterUtils", "Socket closed")
            } catch (e: Exception) {
                Log.e("PrinterUtils", "Failed to close socket", e)
            }
        }
        
        return@withContext imageResult
        
    } catch (e: Exception) {
        Log.e("PrinterUtils", "Print failed", e)
        return@withContext false
    }
}

/**
 * 제목과 로고만 있는 헤더 비트맵 생성
 */
private fun createHeaderBitmap(serviceName: String, logoImage: Bitmap?): Bitmap {
    // The header canvas is 600 pixels wide whatever paper width is saved in the settings.
    val printerWidth = 600
    val padding = 20
    
    // 전체 높이 계산 (실제 사용하는 공간만)
    var totalHeight = padding
    val logoHeight = 60
    val titleHeight = if (logoImage != null) logoHeight + 20 else 60
    val dateTimeHeight = 25
    // Height comes to 20 + 80 + 25 + 20 = 145 with a logo and 20 + 60 + 25 + 20 = 125 without one.
    totalHeight += titleHeight + dateTimeHeight + padding
    
    // 비트맵 생성
    val bitmap = Bitmap.createBitmap(printerWidth, totalHeight, Bitmap.Config.RGB_565)
    val canvas = Canvas(bitmap)
    
    // 흰색 배경
    canvas.drawColor(Color.WHITE)
    
    val paint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
    }
    
    var currentY = padding.toFloat()
    
    // 로고 또는 제목 그리기
    if (logoImage != null) {
        // 로고 이미지 사용 (하드웨어 버퍼를 소프트웨어로 변환 필요)
        val softwareLogo = if (logoImage.config == Bitmap.Config.HARDWARE) {
            // Hardware-config bitmaps cannot be drawn through a software Canvas, so an ARGB_8888
            // copy is made; if the copy returns null the original is used.
            logoImage.copy(Bitmap.Config.ARGB_8888, false) ?: logoImage
        } else {
            logoImage
        }
        
        val targetHeight = logoHeight
        val aspectRatio = softwareLogo.width.toFloat() / softwareLogo.height.toFloat()
        // The logo keeps its aspect ratio at 60 pixels high: a 200x100 logo becomes 120x60 and is
        // centered at x = (600 - 120) / 2 = 240.
        val targetWidth = (targetHeight * aspectRatio).toInt()
        
        val scaledLogo = Bitmap.createScaledBitmap(softwareLogo, targetWidth, targetHeight, true)
        val x = (printerWidth - targetWidth) / 2f
        canvas.drawBitmap(scaledLogo, x, currentY, paint)
        currentY += targetHeight + 10
    } else {
        // 제목 텍스트 그리기
        paint.textSize = 24f
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textAlign = Paint.Align.CENTER
        // With CENTER alignment the x coordinate is the text midpoint and currentY + 30 is the
        // baseline.
        canvas.drawText(serviceName, printerWidth / 2f, currentY + 30, paint)
        currentY += 40
    }
    
    // 날짜/시간 추가
    paint.textSize = 16f
    paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    paint.textAlign = Paint.Align.CENTER
    // The header always ends with the time of drawing, not the photo's capture time.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREAN)
    val currentDate = dateFormat.format(Date())
    canvas.drawText(currentDate, printerWidth / 2f, currentY + 20, paint)
    
    return bitmap
}


/**
 * 프린터에 자동으로 연결하는 함수
 */
suspend fun autoConnectToPrinter(
    context: Context,
    printerAddress: String,
    onConnected: (BluetoothDevice?) -> Unit
) = withContext(Dispatchers.IO) {
    try {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Every outcome ends by calling onConnected on the main dispatcher: a missing or disabled
        // adapter, an unknown address, a failed connect and a caught exception all pass null, and
        // only a successful connectToPrinter passes the device.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
            val pairedDevices = bluetoothAdapter.bondedDevices
            // Only already bonded devices are searched, by exact address match; no discovery is
            // started.
            val printer = pairedDevices?.find { it.address == printerAddress }
            
            if (printer != null) {
                val bluetoothManager = BluetoothPrinterManager.getInstance(context)
                val connected = bluetoothManager.connectToPrinter(printer, 3)
                
                withContext(Dispatchers.Main) {
                    if (connected) {
                        onConnected(printer)
                    } else {
                        onConnected(null)
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    onConnected(null)
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                onConnected(null)
            }
        }
    } catch (e: Exception) {
        Log.e("PrinterUtils", "Auto connect failed", e)
        withContext(Dispatchers.Main) {
            onConnected(null)
        }
    }
}

/**
 * 비트맵에 오버레이를 추가하는 함수 (타이틀, 로고, 날짜/시간)
 */
fun createOverlayBitmap(
    originalBitmap: Bitmap,
    titlePrintEnabled: Boolean,
    serviceName: String,
    logoImage: Bitmap?,
    printDateTime: Boolean,
    isAutoRotated: Boolean = false,
    context: Context? = null,
    imageUri: Uri? = null
): Bitmap {
    Log.d("PrinterUtils", "")
    Log.d("PrinterUtils", "╔══════════════════════════════════════════╗")
    Log.d("PrinterUtils", "║  📸 createOverlayBitmap 함수 시작      ║")
    Log.d("PrinterUtils", "╚══════════════════════════════════════════╝")
    Log.d("PrinterUtils", "┌─ 입력 파라미터:")
    Log.d("PrinterUtils", "├─ 원본 이미지: ${originalBitmap.width}x${originalBitmap.height}")
    Log.d("PrinterUtils", "├─ titlePrintEnabled: $titlePrintEnabled")
    Log.d("PrinterUtils", "├─ serviceName: $serviceName")
    Log.d("PrinterUtils", "├─ logoImage: ${if (logoImage != null) "있음(${logoImage.width}x${logoImage.height})" else "없음"}")
    Log.d("PrinterUtils", "└─ printDateTime: $printDateTime")
    
    // Working on a mutable ARGB_8888 copy leaves originalBitmap untouched and lets the Canvas draw
    // on it.
    val result = originalBitmap.copy(Bitmap.Config.ARGB_8888, true)
    val canvas = Canvas(result)
    
    // 두 옵션 모두 해당 안되면 오버레이 적용 안함
    if (!titlePrintEnabled && !printDateTime) {
        Log.d("PrinterUtils", "")
        Log.d("PrinterUtils", "⚠️ 오버레이 적용 안 함 (titlePrint=false, dateTime=false)")
        Log.d("PrinterUtils", "└─ 원본 이미지 그대로 반환")
        Log.d("PrinterUtils", "")
        // This early return also skips the watermark, so the watermark appears only when at least
        // one overlay option is on.
        return result
    }
    
    Log.d("PrinterUtils", "✅ 오버레이 적용 진행")
    
    val paint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
    }
    
    // 1. 타이틀 + 로고 표시 (하나의 박스)
    if (titlePrintEnabled) {
        Log.d("PrinterUtils", "")
        Log.d("PrinterUtils", "🔤 타이틀 오버레이 적용 중...")
        Log.d("PrinterUtils", "  ├─ logoImage null 체크: ${if (logoImage == null) "NULL!" else "존재(${logoImage.width}x${logoImage.height})"}")
        
        // Margins and title height scale with the photo: a 600x900 photo gets a top margin of 30,
        // a left margin of 15 and a title box 69 high.
        val titleTopMargin = result.height / 30
        val titleLeftMargin = result.width / 40  // 가로 15픽셀 (600 기준)
        val fixedTitleHeight = result.height / 13  // 타이틀 높이 고정
        
        Log.d("PrinterUtils", "  ├─ 타이틀 높이: ${fixedTitleHeight}px (이미지: ${result.width}x${result.height})")
        Log.d("PrinterUtils", "  ├─ 상단 여백: ${titleTopMargin}px")
        Log.d("PrinterUtils", "  ├─ 왼쪽 여백: ${titleLeftMargin}px")
        
        // 로고 이미지 또는 제목 텍스트 그리기
        if (logoImage != null && logoImage.width > 0 && logoImage.height > 0) {
            // 로고 이미지 사용 (하드웨어 버퍼를 소프트웨어로 변환 필요)
            Log.d("PrinterUtils", "  └─ 로고 이미지 사용: ${logoImage.width}x${logoImage.height}")
            // The width and height checks above guard the aspect-ratio division; a zero-sized logo
            // falls through to the text branch.
            val softwareLogo = if (logoImage.config == Bitmap.Config.HARDWARE) {
                // 하드웨어 버퍼를 소프트웨어로 변환
                logoImage.copy(Bitmap.Config.ARGB_8888, false) ?: logoImage
            } else {
                logoImage
            }
            
            // 로고 높이를 타이틀 높이에 맞추고 비율 유지
            val targetHeight = fixedTitleHeight
            val aspectRatio = softwareLogo.width.toFloat() / softwareLogo.height.toFloat()
            // The logo is scaled to the title box height with its ratio kept, so the scaled logo's
            // width sets the width of the white background.
            val targetWidth = (targetHeight * aspectRatio).toInt()
            
            // 로고를 지정된 크기로 스케일링
            val scaledLogo = Bitmap.createScaledBitmap(softwareLogo, targetWidth, targetHeight, true)
            Log.d("PrinterUtils", "  └─ 스케일된 로고: ${targetWidth}x${targetHeight}px")
            
            // 로고/제목 바탕에 흰색 배경 추가
            val titleBgPaint = Paint().apply {
                color = Color.WHITE
                style = Paint.Style.FILL
            }
            
            // 로고 크기에 맞는 배경 박스
            val bgRight = titleLeftMargin + targetWidth
            // The white box covers exactly the scaled logo, from (left margin, top margin) to
            // (left margin + logo width, top margin + title height).
            val bgBottom = titleTopMargin + fixedTitleHeight
            
            // 로고 주변에 흰색 배경 그리기
            canvas.drawRect(
                titleLeftMargin.toFloat(),
                titleTopMargin.toFloat(),
                bgRight.toFloat(),
                bgBottom.toFloat(),
                titleBgPaint
            )
            
            // 로고 그리기
            canvas.drawBitmap(scaledLogo, titleLeftMargin.toFloat(), titleTopMargin.toFloat(), paint)
        } else {
            Log.d("PrinterUtils", "  └─ 텍스트 사용: ${serviceName}")
            // 텍스트 사용
            paint.textSize = (result.height / 26).toFloat()
            // Text size is height / 26, so a 900-pixel photo uses 34; the white box is as wide as
            // the measured text and as tall as the title box.
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            paint.textAlign = Paint.Align.LEFT
            
            // 텍스트 바탕에 흰색 배경 추가
            val textWidth = paint.measureText(serviceName)
            val titleBgPaint = Paint().apply {
                color = Color.WHITE
                style = Paint.Style.FILL
            }
            
            // 텍스트 크기에 맞는 배경 박스
            canvas.drawRect(
                titleLeftMargin.toFloat(),
                titleTopMargin.toFloat(),
                titleLeftMargin + textWidth,
                (titleTopMargin + fixedTitleHeight).toFloat(),
                titleBgPaint
            )
            
            // The baseline sits half a text size below the box's middle, minus 2 pixels: for a
            // 900-pixel photo it is 30 + 34.5 + 17 - 2 = 79.5.
            val y = titleTopMargin + fixedTitleHeight / 2f + paint.textSize / 2f - 2  // 2픽셀 위로
            
            canvas.drawText(serviceName, titleLeftMargin.toFloat(), y, paint)
        }
    }
    
    // 2. 날짜/시간 표시 (우측 상단) - 사진 찍은 시간으로!
    if (printDateTime) {
        Log.d("PrinterUtils", "")
        Log.d("PrinterUtils", "📅 날짜/시간 오버레이 적용 중...")
        // The date box uses the same top and side margins as the title but sits against the right
        // edge instead of the left.
        val dateTopMargin = result.height / 30
        val dateRightMargin = result.width / 40  // 가로 15픽셀 (600 기준)  
        val fixedDateHeight = result.height / 26  // 텍스트 높이와 유사
        // Text size equals fixedDateHeight, so a baseline at top margin + height - 2 keeps the
        // glyphs inside the white box.
        paint.textSize = (result.height / 26).toFloat()
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        paint.textAlign = Paint.Align.RIGHT
        
        // EXIF에서 사진 찍은 시간 가져오기 시도
        val dateTime = if (context != null && imageUri != null) {
            // The capture time comes from getImageDateTimeFromExif only when both context and
            // imageUri are given; a null result, or a missing argument, falls back to the current
            // time.
            val photoDateTime = getImageDateTimeFromExif(context, imageUri)
            if (photoDateTime != null) {
                Log.d("PrinterUtils", "  ├─ EXIF 촬영일시 사용: $photoDateTime")
                photoDateTime
            } else {
                Log.d("PrinterUtils", "  ├─ EXIF 없음, 현재 시간 사용")
                Date() // EXIF가 없으면 현재 시간 사용
            }
        } else {
            Log.d("PrinterUtils", "  ├─ URI 없음, 현재 시간 사용")
            Date() // context나 uri가 없으면 현재 시간 사용
        }
        // The pattern gives a two-digit year, dots between the fields, the Korean short weekday in
        // parentheses and 24-hour time without seconds.
        val dateFormat = SimpleDateFormat("yy.MM.dd(E) HH:mm", Locale.KOREAN)
        val currentDate = dateFormat.format(dateTime)
        
        // 텍스트 바탕에 흰색 배경 추가
        val textWidth = paint.measureText(currentDate)
        val dateBgPaint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        
        // 텍스트 크기에 맞는 배경 박스
        canvas.drawRect(
            result.width - textWidth - dateRightMargin,
            dateTopMargin.toFloat(),
            (result.width - dateRightMargin).toFloat(),
            (dateTopMargin + fixedDateHeight).toFloat(),
            dateBgPaint
        )
        
        // RIGHT alignment makes x the text's right edge, which matches the box's right side at the
        // width minus the margin.
        val x = (result.width - dateRightMargin).toFloat()
        val y = dateTopMargin + fixedDateHeight - 2f  // 2픽셀 위로
        
        canvas.drawText(currentDate, x, y, paint)
    }
    
    // 3. 워터마크 표시 (우측 하단) - 자동회전 시 날짜/시간 쪽으로
    Log.d("PrinterUtils", "")
    Log.d("PrinterUtils", "💧 워터마크 적용 중...")
    Log.d("PrinterUtils", "  └─ 자동회전 상태: $isAutoRotated")
    
    val watermarkText = "Powered by http://www.photoprint.example"
    val watermarkRightMargin = result.width / 40
    // For a rotated photo this value is a baseline measured from the top, just under the date
    // area: for a 900-pixel photo, 30 + 34 + 75 = 139. Otherwise it is a margin from the bottom,
    // height / 50, which is 18.
    val bottomMarginFromBottom = if (isAutoRotated) {
        // 자동회전 시 날짜/시간 영역 아래 (가로 기준 우측 상단 위치)
        val datePaddingTop = result.height / 30  // 날짜/시간 상단 여백
        val fixedDateHeight = result.height / 26  // 날짜/시간 높이 (위에서 계산한 것과 동일)
        val spacingBetweenDateAndWatermark = result.height / 12  // 동적 간격 (4000 기준 333픽셀)
        Log.d("PrinterUtils", "  ├─ 날짜/시간과 워터마크 간격: ${spacingBetweenDateAndWatermark}px")
        datePaddingTop + fixedDateHeight + spacingBetweenDateAndWatermark
    } else {
        // 일반적인 경우 하단 여백
        result.height / 50
    }
    
    val watermarkPaint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
        // Text size is height / 33 with integer division, which gives 27 for a 900-pixel photo.
        textSize = (result.height / 33).toFloat()
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        textAlign = Paint.Align.RIGHT  // 날짜처럼 우측 정렬
    }
    
    val watermarkWidth = watermarkPaint.measureText(watermarkText)
    val watermarkHeight = watermarkPaint.textSize
    
    // 워터마크 바탕에 흰색 배경 추가
    val watermarkBgPaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }
    
    // The white box reaches 6 pixels past the text on the left and above; for an unrotated
    // 900-pixel photo it runs from y 849 to 882.
    if (isAutoRotated) {
        // 자동회전 시 날짜/시간 영역 근처에 위치
        canvas.drawRect(
            result.width - watermarkWidth - watermarkRightMargin - 6f,
            bottomMarginFromBottom - watermarkHeight - 6f,
            (result.width - watermarkRightMargin).toFloat(),
            bottomMarginFromBottom.toFloat(),
            watermarkBgPaint
        )
    } else {
        // 일반적인 경우 하단 여백 위
        canvas.drawRect(
            result.width - watermarkWidth - watermarkRightMargin - 6f,
            result.height - watermarkHeight - bottomMarginFromBottom - 6f,
            (result.width - watermarkRightMargin).toFloat(),
            (result.height - bottomMarginFromBottom).toFloat(),
            watermarkBgPaint
        )
    }
    
    // 텍스트를 우측 정렬로 그리기
    val watermarkX = (result.width - watermarkRightMargin - 3).toFloat()
    // The text sits 3 pixels inside the box's right edge; unrotated, its baseline is 900 - 18 - 3
    // = 879, and rotated, the baseline is the bottom edge of the box itself.
    val watermarkY = if (isAutoRotated) {
        // 자동회전 시 날짜/시간 영역 근처로
        bottomMarginFromBottom.toFloat()
    } else {
        // 일반적인 경우 하단 여백 위로
        (result.height - bottomMarginFromBottom - 3).toFloat()
    }
    canvas.drawText(watermarkText, watermarkX, watermarkY, watermarkPaint)
    
    Log.d("PrinterUtils", "")
    Log.d("PrinterUtils", "╔══════════════════════════════════════════╗")
    Log.d("PrinterUtils", "║  ✅ createOverlayBitmap 완료!          ║")
    Log.d("PrinterUtils", "╚══════════════════════════════════════════╝")
    Log.d("PrinterUtils", "└─ 최종 이미지: ${result.width}x${result.height}")
    Log.d("PrinterUtils", "")
    
    return result
}
