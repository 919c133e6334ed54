/*
 * Draws one bitmap onto a single-page PDF whose size comes from the saved
 * "system_printer_paper_size" setting, centred on a white page, and returns the PDF bytes.
 */
package com.dratetia.smileprintauto.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.util.Log
import java.io.ByteArrayOutputStream

/**
 * Bitmap을 PDF로 변환
 */
internal fun createPdfFromBitmap(
    bitmap: Bitmap,
    context: Context
): ByteArray {
    val document = PdfDocument()
    val outputStream = ByteArrayOutputStream()
    try {
        // 설정에서 용지 크기 가져오기 (기본값 A4)
        val prefs = context.getSharedPreferences("AppSettings", android.content.Context.MODE_PRIVATE)
        // A missing value, or anything other than "A5" or "B5", falls through to the A4 size
        // below.
        val paperSize = prefs.getString("system_printer_paper_size", "A4") ?: "A4"

        val (pageWidth, pageHeight) = when (paperSize) {
            "A5" -> {
                Log.d("SystemPrinter", "📄 용지 크기: A5 (420x595 points)")
                Pair(420, 595)   // A5
            }
            "B5" -> {
                Log.d("SystemPrinter", "📄 용지 크기: B5 (516x729 points)")
                Pair(516, 729)   // B5 (JIS B5)
            }
            else -> {
                Log.d("SystemPrinter", "📄 용지 크기: A4 (595x842 points)")
                Pair(595, 842)   // A4
            }
        }

        // 용지 크기에 맞춰 페이지 생성
        val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
        val page = document.startPage(pageInfo)

        // Bitmap을 페이지에 그리기
        val canvas: Canvas = page.canvas
        // The white fill covers the whole page, so the bands left around the centred bitmap print
        // as white.
        val paint = Paint()
        paint.color = Color.WHITE
        canvas.drawRect(0f, 0f, pageWidth.toFloat(), pageHeight.toFloat(), paint)

        // Bitmap 비율 유지하면서 페이지에 맞추기
        val bitmapRatio = bitmap.width.toFloat() / bitmap.height
        val pageRatio = pageWidth.toFloat() / pageHeight

        val drawWidth: Int
        val drawHeight: Int
        val left: Float
        val top: Float

        // A bitmap wider than the page fills the width and is centred vertically; otherwise it
        // fills the height and is centred horizontally. Example: a 1000x500 bitmap on A4 has ratio
        // 2.0 > 0.707, so it is drawn at 595x297 with top = (842-297)/2 = 272.5.
        if (bitmapRatio > pageRatio) {
            drawWidth = pageWidth
            drawHeight = (pageWidth / bitmapRatio).toInt()
            left = 0f
            top = (pageHeight - drawHeight) / 2f
        } else {
            drawHeight = pageHeight
            drawWidth = (pageHeight * bitmapRatio).toInt()
            left = (pageWidth - drawWidth) / 2f
            top = 0f
        }

        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, drawWidth, drawHeight, true)
        canvas.drawBitmap(scaledBitmap, left, top, null)

        // createScaledBitmap can return the source itself when the size already matches, so only a
        // new copy is recycled and the caller's bitmap stays usable.
        if (scaledBitmap != bitmap) {
            scaledBitmap.recycle()
        }

        document.finishPage(page)

        // PDF를 ByteArray로 변환
        document.writeTo(outputStream)
        return outputStream.toByteArray()
    } finally {
        document.close()
        outputStream.close()
    }
}
