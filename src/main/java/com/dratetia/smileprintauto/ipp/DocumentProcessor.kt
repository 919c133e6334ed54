package com.dratetia.smileprintauto.ipp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File

/**
 * 문서 포맷 처리기
 * PDF/이미지 → Bitmap 변환
 */
class DocumentProcessor(private val context: Context) : DocumentConvertible {

    companion object {
        private const val TAG = "DocumentProcessor"
        private const val RENDER_SCALE = 2  // PDF 렌더링 해상도 배율 (높을수록 선명, 메모리 사용 증가)
    }

    /**
     * PDF/이미지를 Bitmap 목록으로 변환
     * PDF: 다중 페이지 → 페이지당 1 Bitmap
     * 이미지: 1 Bitmap
     *
     * 안전 처리:
     * - ARGB_8888 (투명 배경 방지)
     * - 각 페이지 4096px 제한
     */
    override fun processDocument(data: ByteArray, format: String): List<Bitmap> {
        // 1. 매직 바이트 기반 포맷 감지
        val detected = detectFormat(data)
        // Magic bytes win over the declared Content-Type. The declared format is used only when
        // detection returns null.
        val effectiveFormat = detected ?: format
        Log.d(TAG, "format=$format, detected=$detected → $effectiveFormat (${data.size}bytes)")

        // 2. 감지된 포맷으로 변환 (Content-Type 오류 방어)
        return when {
            effectiveFormat.contains("pdf") -> pdfToBitmaps(data)
            // Substring matching means detected "image/webp" and "image/gif" also take this
            // branch.
            effectiveFormat.contains("jpeg") || effectiveFormat.contains("png") || effectiveFormat.contains("image") -> {
                listOfNotNull(imageToBitmap(data))
            }
            else -> {
                Log.w(TAG, "미지원 형식: $effectiveFormat, 이미지로 시도")
                // Unknown formats are still decoded as images. Undecodable data gives an empty
                // list, not an exception.
                listOfNotNull(imageToBitmap(data))
            }
        }
    }

    /**
     * 매직 바이트로 실제 포맷 감지 (Content-Type 오류 방어)
     */
    private fun detectFormat(data: ByteArray): String? {
        // The WEBP check reads index 11, so data shorter than 12 bytes is never inspected and
        // falls back to the declared format.
        if (data.size < 12) return null

        return when {
            // PDF: %PDF (0x25 0x50 0x44 0x46)
            data[0] == 0x25.toByte() && data[1] == 0x50.toByte() &&
            data[2] == 0x44.toByte() && data[3] == 0x46.toByte() -> "application/pdf"

            // JPEG: FF D8
            data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte() -> "image/jpeg"

            // PNG: 89 50 4E 47
            data[0] == 0x89.toByte() && data[1] == 0x50.toByte() &&
            data[2] == 0x4E.toByte() && data[3] == 0x47.toByte() -> "image/png"

            // WEBP: RIFF....WEBP
            data[0] == 0x52.toByte() && data[1] == 0x49.toByte() &&
            data[2] == 0x46.toByte() && data[3] == 0x46.toByte() &&
            data[8] == 0x57.toByte() && data[9] == 0x45.toByte() &&
            data[10] == 0x42.toByte() && data[11] == 0x50.toByte() -> "image/webp"

            // GIF: GIF
            data[0] == 0x47.toByte() && data[1] == 0x49.toByte() &&
            data[2] == 0x46.toByte() -> "image/gif"

            else -> null
        }
    }

    /**
     * PDF 바이트 배열 → 페이지별 Bitmap 리스트 (RENDER_SCALE 배율 적용)
     *
     * 안전 처리:
     * - ARGB_8888 (투명 배경 방지)
     * - 각 페이지 MAX_BITMAP_DIMENSION px 제한
     */
    private fun pdfToBitmaps(pdfData: ByteArray): List<Bitmap> {
        // PdfRenderer needs a seekable file descriptor, so the bytes go through a temp file. The
        // timestamp keeps concurrent jobs apart unless they start in the same millisecond.
        val tempFile = File(context.cacheDir, "ipp_print_${System.currentTimeMillis()}.pdf")
        val bitmaps = mutableListOf<Bitmap>()
        var fd: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null
        var openPage: PdfRenderer.Page? = null

        return try {
            tempFile.writeBytes(pdfData)

            fd = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY)
            renderer = PdfRenderer(fd)

            for (i in 0 until renderer.pageCount) {
                val page = renderer.openPage(i)
                openPage = page
                val maxDim = IppConstants.MAX_BITMAP_DIMENSION

                // PDF 페이지 크기에 스케일 배율 적용
                val baseW = page.width * RENDER_SCALE
                val baseH = page.height * RENDER_SCALE

                // MAX_BITMAP_DIMENSION 제한: 대형 PDF 페이지 크기 초과 방지
                val capRatio = if (baseW > maxDim || baseH > maxDim) {
                    // Worked example: a 2500x1800 page becomes 5000x3600 after scaling. The ratio
                    // 4096/5000 = 0.8192 then gives a 4096x2949 bitmap that keeps the aspect
                    // ratio.
                    minOf(maxDim.toFloat() / baseW, maxDim.toFloat() / baseH)
                } else 1f

                val bitmapWidth = (baseW * capRatio).toInt()
                val bitmapHeight = (baseH * capRatio).toInt()

                Log.d(TAG, "PDF page[$i] ${page.width}x${page.height} → ${bitmapWidth}x${bitmapHeight}")

                // ARGB_8888: 투명 영역을 흰색으로 채워 검은 화면 방지
                val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(android.graphics.Color.WHITE)
                bitmaps.add(bitmap)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)

                // PdfRenderer allows only one open page, so each page must be closed before the
                // next openPage.
                page.close()
                openPage = null
            }

            renderer.close()
            renderer = null
            fd.close()
            bitmaps
        } catch (e: Exception) {
            Log.e(TAG, "PDF 변환 실패", e)
            runCatching { openPage?.close() }
            runCatching { renderer?.close() }
            runCatching { fd?.close() }
            bitmaps.forEach { it.recycle() }
            // Any failure discards every page already rendered, and the caller receives an empty
            // list.
            emptyList()
        } finally {
            // Runs on both the success and failure paths, so no temp PDF is left in the cache.
            tempFile.delete()
        }
    }

    /**
     * 이미지 바이트 배열 → Bitmap
     *
     * 안전 처리:
     * - 투명 PNG → 흰색 배경으로 변환
     * - 4096px 제한 (메모리 보호)
     */
    private fun imageToBitmap(imageData: ByteArray): Bitmap? {
        return try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // This bounds-only pass decodes no pixels; it only fills outWidth and outHeight. For
            // undecodable data these are -1, so the loop below keeps sampleSize at 1.
            BitmapFactory.decodeByteArray(imageData, 0, imageData.size, options)

            // 4096px 제한 (메모리 보호)
            var sampleSize = 1
            // Sampling uses powers of two. For example, a 10000px width needs 4, because 10000/2 =
            // 5000 is still too large and 10000/4 = 2500 fits.
            while (options.outWidth / sampleSize > IppConstants.MAX_BITMAP_DIMENSION || options.outHeight / sampleSize > IppConstants.MAX_BITMAP_DIMENSION) {
                sampleSize *= 2
            }

            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            }
            val raw = BitmapFactory.decodeByteArray(imageData, 0, imageData.size, decodeOptions)
                ?: return null

            // 투명 배경 → 흰색으로 채우기 (PNG 투명 영역이 검은색으로 나오는 문제 방지)
            if (raw.hasAlpha()) {
                val withBackground = Bitmap.createBitmap(
                    raw.width, raw.height, Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(withBackground)
                canvas.drawColor(android.graphics.Color.WHITE)
                canvas.drawBitmap(raw, 0f, 0f, null)
                // The source is recycled after compositing, so only the white-backed copy is
                // returned.
                raw.recycle()
                withBackground
            } else {
                raw
            }
        } catch (e: Exception) {
            Log.e(TAG, "이미지 변환 실패", e)
            null
        }
    }
}
