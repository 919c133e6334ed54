/*
 * Turns one bitmap into a one-page PDF for the Android print framework. onLayout creates a fresh
 * PdfDocument and works out a page size in points from the chosen media size, shrinking one side
 * so the page keeps the bitmap's aspect ratio. onWrite then paints a white page of that size,
 * draws the bitmap scaled to fill it, and streams the PDF to the destination. onWrite depends on
 * the document and dimensions that onLayout stores, so onLayout must run first. onWrite closes the
 * document on every exit, so each later write relies on another onLayout to create a new one.
 */
package com.dratetia.smileprintauto.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.util.Log
import java.io.FileOutputStream

/**
 * Android 시스템 프린팅을 위한 커스텀 PrintDocumentAdapter
 * 생성된 Bitmap을 PDF로 변환하여 시스템 프린터에 출력
 */
class SystemPrinterAdapter(
    private val context: Context,
    private val bitmap: Bitmap,
    private val jobName: String
) : PrintDocumentAdapter() {

    companion object {
        private const val TAG = "SystemPrinterAdapter"
    }

    /**
     * Shared between onLayout, which replaces it, and onWrite, which fills and closes it.
     */
    private lateinit var pdfDocument: PdfDocument
    /**
     * Page size in PDF points (1/72 inch), set by onLayout and used by onWrite both as the page
     * size and as the bitmap's target size.
     */
    private var pageHeight = 0
    private var pageWidth = 0

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "Print job started: $jobName")
    }

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback?,
        extras: Bundle?
    ) {
        Log.d(TAG, "onLayout called")

        // 취소 확인
        if (cancellationSignal?.isCanceled == true) {
            callback?.onLayoutCancelled()
            return
        }

        try {
            // PDF 문서 생성
            if (::pdfDocument.isInitialized) {
                // Closes the previous document before it is replaced, so a repeated layout does
                // not leave its resources open.
                pdfDocument.close()
            }
            pdfDocument = PdfDocument()

            // 사용자가 선택한 용지 크기 가져오기
            val mediaSize = newAttributes?.mediaSize
            if (mediaSize != null) {
                // mediaSize.widthMils, heightMils는 밀리인치(1/1000 inch) 단위
                // 72 points = 1 inch
                val widthInches = mediaSize.widthMils / 1000.0
                val heightInches = mediaSize.heightMils / 1000.0

                // For a page of 8500x11000 mils, this gives 8.5*72 = 612 by 11*72 = 792 points.
                val widthInPoints = (widthInches * 72).toInt()
                val heightInPoints = (heightInches * 72).toInt()

                Log.d(TAG, "Page size: ${mediaSize.widthMils}x${mediaSize.heightMils} mils")
                Log.d(TAG, "Page size: ${widthInPoints}x${heightInPoints} points")

                // 비트맵 비율에 맞게 조정 (왜곡 방지)
                val bitmapRatio = bitmap.width.toFloat() / bitmap.height
                // For an 800x1200 bitmap (ratio 0.667) on a 612x792 page (ratio 0.773), the bitmap
                // ratio is not greater, so the else branch keeps the height at 792 and sets the
                // width to 528.
                val pageRatio = widthInPoints.toFloat() / heightInPoints

                // 용지를 비트맵 비율에 맞춤 (상하 여백 또는 좌우 여백 발생)
                if (bitmapRatio > pageRatio) {
                    // 비트맵이 더 넓음 -> 폭을 용지 폭에 맞춤
                    pageWidth = widthInPoints
                    pageHeight = (widthInPoints / bitmapRatio).toInt()
                } else {
                    // 비트맵이 더 높음 -> 높이를 용지 높이에 맞춤
                    pageWidth = (heightInPoints * bitmapRatio).toInt()
                    pageHeight = heightInPoints
                }
            } else {
                // 기본 A4 용지 (595x842 points)
                pageWidth = 595
                // This fallback size is used without aspect fitting.
                pageHeight = 842
            }

            Log.d(TAG, "Calculated page size: ${pageWidth}x${pageHeight} points")

            val info = PrintDocumentInfo.Builder(jobName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                .setPageCount(1)
                .build()

            // Reports the layout as changed whenever the old and new attributes are unequal, which
            // tells the framework to request a new write.
            callback?.onLayoutFinished(info, newAttributes != oldAttributes)

        } catch (e: Exception) {
            Log.e(TAG, "Layout failed", e)
            callback?.onLayoutFailed(e.message)
        }
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor?,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback?
    ) {
        Log.d(TAG, "onWrite called")

        // 취소 확인
        if (cancellationSignal?.isCanceled == true) {
            callback?.onWriteCancelled()
            // The document is released here because this early return skips the try/finally below.
            pdfDocument.close()
            return
        }

        try {
            // 페이지 생성
            val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
            val page = pdfDocument.startPage(pageInfo)

            // 취소 확인
            if (cancellationSignal?.isCanceled == true) {
                callback?.onWriteCancelled()
                return
            }

            // Canvas에 Bitmap 그리기
            val canvas = page.canvas
            val paint = Paint().apply {
                color = Color.WHITE
            }

            // 배경 흰색으로 채우기
            canvas.drawRect(0f, 0f, pageWidth.toFloat(), pageHeight.toFloat(), paint)

            // Bitmap을 페이지 크기에 맞게 스케일링하여 그리기
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, pageWidth, pageHeight, true)
            // Drawn at the origin with no margin, because the scaled copy is exactly the page
            // size.
            canvas.drawBitmap(scaledBitmap, 0f, 0f, null)

            // createScaledBitmap can hand back the source bitmap itself, so only a distinct copy
            // is recycled and the caller's bitmap stays usable.
            if (scaledBitmap != bitmap) {
                scaledBitmap.recycle()
            }

            pdfDocument.finishPage(page)

            // PDF를 destination에 쓰기
            destination?.let { pfd ->
                FileOutputStream(pfd.fileDescriptor).use { outputStream ->
                    pdfDocument.writeTo(outputStream)
                }
            }

            // Answers with all pages whatever range was requested, since the document holds
            // exactly one page.
            callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            Log.d(TAG, "PDF written successfully")

        } catch (e: Exception) {
            Log.e(TAG, "Write failed", e)
            callback?.onWriteFailed(e.message)
        } finally {
            // Runs after success, failure and the mid-page cancel alike.
            pdfDocument.close()
        }
    }

    override fun onFinish() {
        super.onFinish()
        Log.d(TAG, "Print job finished: $jobName")
    }
}
