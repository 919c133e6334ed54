// Stand-in of Android's PdfDocument renderer (a native Skia PDF backend that Robolectric does not
// carry, so its document reads as closed). Each page is drawn on a bitmap canvas; writeTo writes a
// real PDF with each page as a JPEG image.
package com.dratetia.smileprintauto.fcm

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * Pages in the order they were finished, each with its size info and the bitmap it was drawn
     * on.
     */
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    /**
     * The bitmap of the page last started; finishPage pairs it with that page, so pages must be
     * finished one at a time in start order.
     */
    private var current: Bitmap? = null

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        current = bitmap
        // Page's constructor is not public, so it is called by reflection with a canvas over the
        // new bitmap, and the caller's drawing lands on that bitmap.
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(Canvas(bitmap), pageInfo)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages.add(page.info to current!!)
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        // Numbers objects from 1 in write order and records each one's byte offset for the
        // cross-reference table.
        fun obj(body: ByteArray) {
            offsets.add(pdf.size())
            pdf.write("${offsets.size} 0 obj\n".toByteArray()); pdf.write(body); pdf.write("\nendobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        // Catalog and page tree take objects 1 and 2; page i then takes 3+3i for the page, +1 for
        // its content and +2 for its image, so the second page uses 6, 7 and 8.
        val kids = pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }
        obj("<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
        obj("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>".toByteArray())
        pages.forEachIndexed { i, (info, bitmap) ->
            val n = 3 + i * 3
            val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            // The transform scales the unit image to the page's full width and height before
            // painting it.
            val draw = "q ${info.pageWidth} 0 0 ${info.pageHeight} 0 0 cm /Im0 Do Q"
            obj(("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] " +
                "/Resources << /XObject << /Im0 ${n + 2} 0 R >> >> /Contents ${n + 1} 0 R >>").toByteArray())
            obj("<< /Length ${draw.length} >>\nstream\n$draw\nendstream".toByteArray())
            obj(("<< /Type /XObject /Subtype /Image /Width ${bitmap.width} /Height ${bitmap.height} " +
                "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>\nstream\n").toByteArray() +
                jpeg + "\nendstream".toByteArray())
        }
        // The table starts with the free entry for object 0, then one 10-digit offset per object,
        // so Size is the object count plus one.
        val xref = pdf.size()
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write("%010d 00000 n \n".format(it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }

    @Implementation
    fun close() {
        // Dropping the pages frees their bitmaps for later documents.
        pages.clear()
    }
}
