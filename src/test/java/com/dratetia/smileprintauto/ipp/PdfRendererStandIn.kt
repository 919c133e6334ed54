// Stand-in of the platform PDF renderer (android.graphics.pdf.PdfRenderer), whose native engine
// Robolectric lacks: a Robolectric shadow that reads each page's /MediaBox and the JPEG image
// (/DCTDecode) the page shows, and renders that image over the page. It renders image PDFs only,
// which is what the tests print.
package com.dratetia.smileprintauto.ipp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRendererStandIn {
    /** Per page: width and height in points, and the JPEG it shows. */
    val pages = mutableListOf<Triple<Int, Int, ByteArray>>()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        val text = String(bytes, Charsets.ISO_8859_1)
        val images = Regex("""/DCTDecode[^>]*>>\s*stream\r?\n""").findAll(text).map { m ->
            val start = m.range.last + 1
            bytes.copyOfRange(start, text.indexOf("endstream", start))
        }.toList()
        Regex("""/Type\s*/Page\b.*?/MediaBox\s*\[\s*0\s+0\s+(\d+)\s+(\d+)\s*]""", RegexOption.DOT_MATCHES_ALL)
            .findAll(text).forEachIndexed { i, m ->
                pages.add(Triple(m.groupValues[1].toInt(), m.groupValues[2].toInt(), images[i]))
            }
    }

    @Implementation
    protected fun getPageCount(): Int = pages.size

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        val ctor = PdfRenderer.Page::class.java.getDeclaredConstructor(PdfRenderer::class.java, Int::class.javaPrimitiveType)
        ctor.isAccessible = true
        val page = ctor.newInstance(null, index)
        Shadow.extract<ShadowPdfPageStandIn>(page).content = pages[index]
        return page
    }

    @Implementation
    protected fun close() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPageStandIn {
    var content: Triple<Int, Int, ByteArray>? = null

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer?, index: Int) {}

    @Implementation
    protected fun getWidth(): Int = content!!.first

    @Implementation
    protected fun getHeight(): Int = content!!.second

    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val image = BitmapFactory.decodeByteArray(content!!.third, 0, content!!.third.size)
        Canvas(destination).drawBitmap(image, null, Rect(0, 0, destination.width, destination.height), null)
    }

    @Implementation
    protected fun close() {}
}
