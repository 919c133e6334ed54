package com.dratetia.smileprintauto.printer

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import com.dratetia.smileprintauto.ipp.PrintFooterComposer
import com.dratetia.smileprintauto.ipp.PrintHeaderComposer
import com.dratetia.smileprintauto.utils.getImageDateTimeFromExif
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Only a paperWidthMm of exactly 80 changes the overlay sizes. Any other value gets the unscaled
 * sizes.
 */
class WoosimHighQualityPrinter(
    private val outputStream: OutputStream,
    private val context: Context? = null,
    private val paperWidthMm: Int = 58
) {

    /**
     * Returns a software copy of a HARDWARE bitmap so it can be drawn on a software Canvas. If the
     * copy fails, the original comes back unchanged.
     */
    internal fun ensureSoftwareBitmap(bitmap: Bitmap): Bitmap {
        return if (bitmap.config == Bitmap.Config.HARDWARE) {
            Log.d("WoosimHighQualityPrinter", "HARDWARE 비트맵을 ARGB_8888로 변환")
            bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: run {
                Log.e("WoosimHighQualityPrinter", "HARDWARE 비트맵 변환 실패, 원본 반환")
                bitmap
            }
        } else {
            bitmap
        }
    }

    /**
     * Stacks the header, the image and the footer vertically, all at the image width. For example,
     * a 576x800 image with a 100px header and a 200px footer gives 576x1100.
     */
    internal fun createSeparateLayout(bitmap: Bitmap, titlePrintEnabled: Boolean, serviceName: String, logoImage: Bitmap?, printDateTime: Boolean, imageUri: Uri? = null): Bitmap {
        Log.d("WoosimHighQualityPrinter", "=== 별도 레이아웃 생성 시작 ===")
        Log.d("WoosimHighQualityPrinter", "원본 이미지: ${bitmap.width}x${bitmap.height}")

        val totalWidth = bitmap.width

        // 1. 헤더 생성 (서비스명은 titlePrintEnabled인 경우에만)
        val headerBitmap = PrintHeaderComposer.composeHeader(totalWidth, logoImage, if (titlePrintEnabled) serviceName else null, printDateTime)
        // A missing header or footer counts as 0px, so the layout collapses to just the image.
        val headerHeight = headerBitmap?.height ?: 0

        // 2. 푸터 생성 (설정에서 켜진 경우에만)
        val prefs: SharedPreferences? = context?.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        val footerEnabled = prefs?.getBoolean("footer_print_enabled", false) ?: false
        val footerBitmap = if (footerEnabled) {
            val footerUrl = prefs?.getString("footer_url", "") ?: ""
            val footerDescription = prefs?.getString("footer_description", "") ?: ""
            val qrBitmap = if (footerUrl.isNotBlank()) PrintFooterComposer.generateQrBitmap(footerUrl, 300) else null
            val footer = PrintFooterComposer.composeFooter(totalWidth, qrBitmap, footerDescription.takeIf { it.isNotBlank() })
            // The QR bitmap is recycled as soon as composeFooter returns, so the footer must not
            // keep using it.
            qrBitmap?.recycle()
            footer
        } else null
        val footerHeight = footerBitmap?.height ?: 0

        Log.d("WoosimHighQualityPrinter", "헤더: ${headerHeight}px, 이미지: ${bitmap.height}px, 푸터: ${footerHeight}px")

        // 3. 최종 이미지 생성
        val totalHeight = bitmap.height + headerHeight + footerHeight
        val finalBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888)
        val finalCanvas = Canvas(finalBitmap)

        // 4. 전체 배경을 흰색으로 채움
        finalCanvas.drawColor(Color.WHITE)

        val paint = Paint().apply {
            isAntiAlias = true
        }

        var currentY = 0f

        // 5. 헤더 그리기
        headerBitmap?.let {
            finalCanvas.drawBitmap(it, 0f, currentY, paint)
            currentY += headerHeight
            // The header and footer bitmaps are recycled once drawn. The caller's bitmap is never
            // recycled here.
            it.recycle()
        }

        // 6. 원본 이미지 그리기
        finalCanvas.drawBitmap(bitmap, 0f, currentY, paint)
        currentY += bitmap.height

        // 7. 푸터 그리기
        footerBitmap?.let {
            finalCanvas.drawBitmap(it, 0f, currentY, paint)
            it.recycle()
        }

        Log.d("WoosimHighQualityPrinter", "=== 별도 레이아웃 생성 완료: ${totalWidth}x${totalHeight} ===")
        return finalBitmap
    }
    
    internal fun applyOverlay(bitmap: Bitmap, titlePrintEnabled: Boolean, serviceName: String, logoImage: Bitmap?, printDateTime: Boolean, imageUri: Uri? = null): Bitmap {
        // The mutable copy lets the Canvas draw on it and leaves the caller's bitmap untouched.
        val b = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val c = Canvas(b)

        // 80mm 비율 적용
        val scaleRatio = if (paperWidthMm == 80) 0.7f else 1.0f

        val textPaint = Paint().apply {
            isAntiAlias = true
            color = Color.BLACK
        }

        // 1. 좌측 상단에 서비스명 또는 로고
        if (titlePrintEnabled) {
            // This is 80px on 58mm paper and 56px on 80mm paper.
            val headerHeight = (80 * scaleRatio).toInt()

            if (logoImage != null) {
                // HARDWARE 비트맵은 ARGB_8888 복사본 사용, 복사 실패 시 원본 사용
                val softLogo = if (logoImage.config == Bitmap.Config.HARDWARE) {
                    logoImage.copy(Bitmap.Config.ARGB_8888, false) ?: logoImage
                } else {
                    logoImage
                }
                // 헤더 높이에 맞추고 가로세로 비율 유지
                val logoHeight = (80 * scaleRatio).toInt()
                // The logo keeps its aspect ratio at header height. For example, a 200x100 logo on
                // 80mm paper becomes 112x56.
                val logoWidth = (logoHeight * (softLogo.width.toFloat() / softLogo.height)).toInt()
                val scaledLogo = Bitmap.createScaledBitmap(softLogo, logoWidth, logoHeight, true)

                val whitePaint = Paint().apply {
                    color = Color.WHITE
                    style = Paint.Style.FILL
                }
                // The white backing covers only the logo's width, so the rest of the photo's top
                // edge stays visible.
                c.drawRect(0f, 0f, logoWidth.toFloat(), headerHeight.toFloat(), whitePaint)
                c.drawBitmap(scaledLogo, 0f, 0f, textPaint)
            } else {
                textPaint.textSize = 28f * scaleRatio
                textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textPaint.textAlign = Paint.Align.LEFT

                val textWidth = textPaint.measureText(serviceName)

                val headerBackgroundPaint = Paint().apply {
                    color = Color.WHITE
                    style = Paint.Style.FILL
                }

                c.drawRect(0f, 0f, textWidth, headerHeight.toFloat(), headerBackgroundPaint)

                // The baseline roughly centres the text. On 58mm paper it is 40 + 14 - 2 = 52.
                c.drawText(serviceName, 0f, headerHeight / 2f + textPaint.textSize / 2f - 2f, textPaint)
            }
        }

        // 2. 우측 상단에 날짜/시간 (titlePrintEnabled와 관계없이)
        if (printDateTime) {
            val headerHeight = (80 * scaleRatio).toInt()
            // The date size is set per paper width and does not use scaleRatio.
            textPaint.textSize = if (paperWidthMm == 80) 20f else 28f
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textPaint.textAlign = Paint.Align.RIGHT
            
            // EXIF에서 촬영 시간 추출, 없으면 현재 시간
            val imageDateTime = if (imageUri != null && context != null) {
                // The EXIF capture time is used when it can be read, otherwise the print time.
                getImageDateTimeFromExif(context, imageUri) ?: Date()
            } else {
                Date()
            }
            val dateFormat = SimpleDateFormat("yy.MM.dd(E) HH:mm", Locale.KOREAN)
            val dateTime = dateFormat.format(imageDateTime)
            val dateWidth = textPaint.measureText(dateTime)
            
            val margin = if(paperWidthMm==80) 50f else 20f
            
            val whitePaint = Paint().apply {
                color = Color.WHITE
                style = Paint.Style.FILL
            }
            // The backing runs from the margin left of the text to the right edge, so the margin
            // itself is also painted white.
            c.drawRect(b.width - dateWidth - margin, 0f, b.width.toFloat(), headerHeight.toFloat(), whitePaint)
            
            c.drawText(dateTime, b.width - margin, headerHeight - 4f, textPaint)
        }
        
        // 3. 우측 하단에 워터마크 (흰 배경 위)
        val poweredByPaint = Paint().apply {
            isAntiAlias = true
            color = Color.BLACK
            textSize = 24f * scaleRatio
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
            textAlign = Paint.Align.RIGHT
        }
        
        val poweredByText = "Powered by http://www.photoprint.example"
        val textWidth = poweredByPaint.measureText(poweredByText)
        val textHeight = 24f * scaleRatio
        
        val poweredByPadding = 12f
        val poweredByOffsetX = if (paperWidthMm == 80) 30f else 0f
        
        val b2Paint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        // The white box spans the text width plus padding and offset, measured back from the
        // bottom-right corner.
        c.drawRect(b.width - textWidth - poweredByPadding - poweredByOffsetX, b.height - textHeight - poweredByPadding, b.width.toFloat(), b.height.toFloat(), b2Paint)
        
        val rightMargin = 6f
        c.drawText(poweredByText, b.width - rightMargin - poweredByOffsetX, b.height - rightMargin, poweredByPaint)
        
        return b
    }
    
    /**
     * Flush runs before close so buffered bytes reach the printer. Each step catches its own
     * errors, so close still runs if flush fails.
     */
    fun close() {
        try {
            try {
                outputStream.flush()
            } catch (e: Exception) {
                Log.w("WoosimHighQualityPrinter", "Error flushing stream: ${e.message}")
            }
            try {
                outputStream.close()
            } catch (e: Exception) {
                Log.w("WoosimHighQualityPrinter", "Error closing stream: ${e.message}")
            }
            Log.d("WoosimHighQualityPrinter", "프린터 연결 종료")
        } catch (e: IOException) {
            Log.e("WoosimHighQualityPrinter", "프린터 연결 종료 오류: ${e.message}")
        }
    }

    companion object
}
