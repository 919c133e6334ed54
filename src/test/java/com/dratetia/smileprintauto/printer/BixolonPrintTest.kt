/*
 * Prints a photo through UnifiedPrinterManagerSingleton to the label printer type over a
 * Robolectric USB device, then reads back the PNG the print leaves under the app's files directory
 * and checks its pixels. One test checks the composed label: a header, the photo scaled to 1200
 * wide, and a footer whose QR decodes to footer_url; another checks that fill-label mode crops
 * rather than stretches; the last checks the error result with no USB device attached. Native
 * graphics mode gives real pixel rendering, and the printer singletons are reset around each test
 * so preferences written inside a test are read fresh.
 */
package com.dratetia.smileprintauto.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BixolonPrintTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Resetting before and after keeps a manager built by another test, with other preferences,
     * from leaking into this one.
     */
    @Before fun setUp() = resetPrinterSingletons()
    @After fun tearDown() = resetPrinterSingletons()

    private fun plugLabelPrinter() {
        // A Robolectric device whose name and ids are set by reflection; passing true to
        // addOrUpdateUsbDevice also grants the app permission for it.
        val device = Shadow.newInstanceOf(UsbDevice::class.java)
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002")
        ReflectionHelpers.setField(device, "mVendorId", 0x1504)
        ReflectionHelpers.setField(device, "mProductId", 0x0101)
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
    }

    @Test
    fun photoPrintedWithBixolonReachesTheLabelPrinterWithHeaderAndFooter() = runBlocking {
        plugLabelPrinter()
        // Rotation is turned off so the photo's orientation, and the sizes checked below, do not
        // depend on it.
        context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
            .putString("printer_type", "BIXOLON").putBoolean("auto_rotate_landscape", false)
            .putBoolean("footer_print_enabled", true).putString("footer_url", "https://photo.example/p/42")
            .putString("footer_description", "Scan me").commit()
        val photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

        val result = UnifiedPrinterManagerSingleton.getInstance(context)
            .print(photo, titlePrintEnabled = true, serviceName = "Photo Booth", printDateTime = true)

        assertTrue(result.message, result.success)
        val png = File(context.filesDir, "bixolon_labels/label_1.png").readBytes()
        val label = BitmapFactory.decodeByteArray(png, 0, png.size)
        // Scaling the 600x400 photo to the 1200-pixel label width doubles both sides, giving
        // 1200x800.
        assertEquals(1200, label.width)
        assertTrue(label.height > 800) // header + 1200x800 photo + footer
        // The photo sits under the header: some full-width row is the photo's red.
        val redRows = (0 until label.height).filter { y -> label.getPixel(600, y) == Color.RED && label.getPixel(10, y) == Color.RED }
        assertEquals(800, redRows.size)
        assertTrue(redRows.first() > 0)
        // The footer below the photo carries the QR of footer_url.
        val footerTop = redRows.last() + 1
        val footer = Bitmap.createBitmap(label, 0, footerTop, label.width, label.height - footerTop)
        val pixels = IntArray(footer.width * footer.height).also { footer.getPixels(it, 0, footer.width, 0, 0, footer.width, footer.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(footer.width, footer.height, pixels)))).text
        assertEquals("https://photo.example/p/42", text)
    }

    @Test
    fun fillLabelModeCropsAPhotoLargerThanTheLabelInsteadOfStretchingIt() = runBlocking {
        plugLabelPrinter()
        context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
            .putString("printer_type", "BIXOLON").putBoolean("auto_rotate_landscape", false)
            .putBoolean("bixolon_fill_label", true).putInt("bixolon_label_width", 120)
            .putInt("bixolon_label_max_height", 177).commit()
        // 300x300 with the left third black: filling scales it to 177x177 and crops the middle
        // 120 columns, so black ends near x = 31; stretched to 120 wide, it would reach x = 40.
        val photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // Columns 0 to 99 are black, a third of the 300-pixel width.
        for (x in 0 until 100) for (y in 0 until 300) photo.setPixel(x, y, Color.BLACK)

        val result = UnifiedPrinterManagerSingleton.getInstance(context).print(photo, printDateTime = false)

        assertTrue(result.message, result.success)
        val png = File(context.filesDir, "bixolon_labels/label_1.png").readBytes()
        val label = BitmapFactory.decodeByteArray(png, 0, png.size)
        // Fill mode keeps the label exactly bixolon_label_width wide.
        assertEquals(120, label.width)
        // Scaling 300 to 177 puts the black edge at 100 * 177 / 300 = 59; cropping (177 - 120) /
        // 2, about 28 columns, from the left moves it to about 31, so x = 20 is black and x = 36
        // white, while a stretch would put the edge at 40 and keep x = 36 black. Row 88 is the
        // middle of 177.
        assertEquals(Color.BLACK, label.getPixel(20, 88))
        assertEquals(Color.WHITE, label.getPixel(36, 88))
    }

    @Test
    fun unpluggedLabelPrinterReportsTheCodesError() = runBlocking {
        // No USB device is added, so the manager cannot connect.
        context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit().putString("printer_type", "BIXOLON").commit()
        val result = UnifiedPrinterManagerSingleton.getInstance(context).print(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        // PrintResult is compared by equality, so both the flag and the exact message must match.
        assertEquals(UnifiedPrinterManager.PrintResult(false, "Bixolon 프린터 연결 실패"), result)
    }
}
