/*
 * Checks that QrCodeGenerator turns a printer address into a QR bitmap whose decoded text is the
 * IPP print URI on port 8631, and that placeholder addresses give null instead of a code.
 */
package com.dratetia.smileprintauto.ipp

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrCodeGeneratorTest {

    @Test
    fun qrOfTheIppAddressDecodesBackToThePrinterUri() {
        val bitmap = QrCodeGenerator.generateQrBitmap("127.0.0.1", 256)!!
        // Reading the pixels back and decoding them with the ZXing reader checks the encoded text
        // itself, whatever the module size or margin.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        assertEquals("ipp://127.0.0.1:8631/ipp/print", text)
    }

    @Test
    fun placeholderAddressesGiveNoQr() {
        assertNull(QrCodeGenerator.generateQrBitmap("연결 안 됨"))
        assertNull(QrCodeGenerator.generateQrBitmap("0.0.0.0"))
    }
}
