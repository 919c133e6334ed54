/*
 * Builds a white footer bitmap for a print job that can hold a QR code, a multi-line description,
 * or both, under a thin gray separator line. calculateLayout works out the footer's pixel height
 * and where the QR image and the text go. composeFooter calls it and then draws the separator, the
 * scaled QR and the text at those positions. generateQrBitmap turns a string into a
 * black-and-white QR bitmap that callers can pass to composeFooter. No state is kept between
 * calls.
 */
package com.dratetia.smileprintauto.ipp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

object PrintFooterComposer {

    const val QR_MAX_SIZE = 150
    private const val PADDING = 15f
    private const val SEPARATOR_SPACE = 12f
    private const val SEPARATOR_MARGIN = 30f
    private const val TEXT_SIZE = 24f
    private const val LINE_SPACING = 6f

    /**
     * Coordinates are pixels inside the footer bitmap; textStartY is the first line's baseline
     * rather than its top edge, and a height of 0 means there is nothing to draw.
     */
    data class FooterLayout(
        val width: Int,
        val height: Int,
        val hasQr: Boolean,
        val hasDescription: Boolean,
        val qrSize: Int = 0,
        val qrX: Float = 0f,
        val qrY: Float = 0f,
        val textStartX: Float = 0f,
        val textStartY: Float = 0f,
        val separatorY: Float = 6f,
        val lines: List<String> = emptyList()
    )

    fun isValidUrl(url: String): Boolean = url.isNotBlank()

    fun calculateLayout(printerWidth: Int, hasQr: Boolean, description: String?): FooterLayout {
        val hasDesc = !description.isNullOrBlank()
        /**
         * Height 0 here is the signal composeFooter uses to return null instead of an empty
         * bitmap.
         */
        if (!hasQr && !hasDesc) {
            return FooterLayout(printerWidth, 0, false, false)
        }

        /**
         * The QR is capped at 150 px and at half the printer width, so a width of 200 gives 100.
         */
        val qrDrawSize = if (hasQr) minOf(QR_MAX_SIZE, printerWidth / 2) else 0
        val lines = if (hasDesc) description!!.split("\n") else emptyList()
        val lineHeight = TEXT_SIZE + LINE_SPACING
        /**
         * Two lines give 2 * 30 + 15 = 75 px.
         */
        val textBlockHeight = if (hasDesc) (lines.size * lineHeight + PADDING).toInt() else 0

        val contentHeight = when {
            hasQr && hasDesc -> maxOf(qrDrawSize, textBlockHeight)
            hasQr -> qrDrawSize
            else -> textBlockHeight
        }

        val separatorY = 6f
        // Content starts below the top padding plus the space reserved for the separator
        val contentTop = PADDING + SEPARATOR_SPACE
        /**
         * A 150 px QR with two text lines gives content max(150, 75) = 150 and a total of 15 + 12
         * + 150 + 15 = 192.
         */
        val totalHeight = (contentTop + contentHeight + PADDING).toInt()

        val qrX: Float
        val qrY: Float
        val textStartX: Float
        val textStartY: Float

        /**
         * The QR and text sit side by side, each centered vertically in the content band;
         * TEXT_SIZE is added because drawText positions by baseline, so with the numbers above
         * textStartY = 27 + 37.5 + 24 = 88.5.
         */
        if (hasQr && hasDesc) {
            qrX = PADDING
            qrY = contentTop + (contentHeight - qrDrawSize) / 2f
            textStartX = PADDING + qrDrawSize + PADDING
            textStartY = contentTop + (contentHeight - textBlockHeight) / 2f + TEXT_SIZE
        } else if (hasQr) {
            qrX = (printerWidth - qrDrawSize) / 2f
            qrY = contentTop
            textStartX = 0f
            textStartY = 0f
        } else {
            qrX = 0f
            qrY = 0f
            // Text on its own is centered on the width; this only works with the CENTER alignment
            // chosen in composeFooter.
            textStartX = printerWidth / 2f
            textStartY = contentTop + TEXT_SIZE
        }

        return FooterLayout(
            width = printerWidth,
            height = totalHeight,
            hasQr = hasQr,
            hasDescription = hasDesc,
            qrSize = qrDrawSize,
            qrX = qrX,
            qrY = qrY,
            textStartX = textStartX,
            textStartY = textStartY,
            separatorY = separatorY,
            lines = lines
        )
    }

    fun generateQrBitmap(url: String, size: Int = 200): Bitmap? {
        if (url.isBlank()) return null
        return try {
            // Any exception thrown while encoding is caught below and turned into null.
            val bitMatrix: BitMatrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size)
            val w = bitMatrix.width
            val h = bitMatrix.height
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    // Pixels are packed row by row at index y * w + x, which matches the stride w
                    // passed to setPixels.
                    pixels[y * w + x] = if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE
                }
            }
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
                it.setPixels(pixels, 0, w, 0, 0, w, h)
            }
        } catch (_: Exception) {
            null
        }
    }

    fun composeFooter(printerWidth: Int, qrBitmap: Bitmap? = null, description: String? = null): Bitmap? {
        // The QR branch depends only on whether a bitmap was passed, so a description alone gives
        // a text-only footer.
        val layout = calculateLayout(printerWidth, qrBitmap != null, description)
        if (layout.height == 0) return null

        val result = Bitmap.createBitmap(printerWidth, layout.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawColor(Color.WHITE)

        val separatorPaint = Paint().apply {
            isAntiAlias = true
            color = Color.LTGRAY
            strokeWidth = 2f
        }
        canvas.drawLine(
            SEPARATOR_MARGIN, layout.separatorY,
            printerWidth - SEPARATOR_MARGIN, layout.separatorY,
            separatorPaint
        )

        if (layout.hasQr && qrBitmap != null) {
            val scaled = Bitmap.createScaledBitmap(qrBitmap, layout.qrSize, layout.qrSize, true)
            canvas.drawBitmap(scaled, layout.qrX, layout.qrY, null)
            // createScaledBitmap can return the source itself, so only a new copy is recycled,
            // leaving the caller's bitmap usable.
            if (scaled !== qrBitmap) scaled.recycle()
        }

        if (layout.hasDescription) {
            val textPaint = Paint().apply {
                isAntiAlias = true
                color = Color.DKGRAY
                textSize = TEXT_SIZE
                typeface = Typeface.DEFAULT
                // This alignment must agree with textStartX from calculateLayout: a left edge
                // beside the QR, or the center when the text is alone.
                textAlign = if (layout.hasQr) Paint.Align.LEFT else Paint.Align.CENTER
            }
            val lineHeight = TEXT_SIZE + LINE_SPACING
            layout.lines.forEachIndexed { i, line ->
                canvas.drawText(line, layout.textStartX, layout.textStartY + i * lineHeight, textPaint)
            }
        }

        return result
    }
}
