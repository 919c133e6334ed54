package com.dratetia.smileprintauto.woosim_sdk

import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.dratetia.smileprintauto.R
import com.dratetia.smileprintauto.printer.BondedPrinterSink
import com.dratetia.smileprintauto.printer.bondWoosimPrinter
import com.dratetia.smileprintauto.printer.findRaster
import com.dratetia.smileprintauto.woosim_sdk.activity.WoosimTestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WoosimTestActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun WoosimTestActivity.status() = findViewById<TextView>(R.id.tv_status).text.toString()

    private fun WoosimTestActivity.clickAndWait(button: Int, status: String) {
        findViewById<Button>(button).performClick()
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (status() == "상태: $status") return
            Thread.sleep(25)
        }
        assertEquals("상태: $status", status())
    }

    private fun ByteArray.indexOf(part: ByteArray, from: Int = 0): Int =
        (from..size - part.size).firstOrNull { i -> part.indices.all { this[i + it] == part[it] } } ?: -1

    @Test
    fun buttonsConnectPrintTextAndImageCutAndDisconnectOnTheBondedPrinter() {
        val sink = BondedPrinterSink(bondWoosimPrinter(context))
        val activity = Robolectric.buildActivity(WoosimTestActivity::class.java).setup().get()
        assertEquals(1, activity.findViewById<Spinner>(R.id.spinner_devices).count)

        activity.clickAndWait(R.id.btn_connect, "WOOSIM WSP-i450에 연결됨")
        activity.clickAndWait(R.id.btn_print_text, "인쇄할 텍스트를 입력해주세요") // empty field
        activity.findViewById<EditText>(R.id.et_text_to_print).setText("Hello Woosim")
        activity.clickAndWait(R.id.btn_print_text, "텍스트 인쇄 완료")
        activity.clickAndWait(R.id.btn_print_test_image, "이미지 인쇄 완료 (SDK)")
        activity.clickAndWait(R.id.btn_cut_paper, "용지 커팅 완료")
        activity.clickAndWait(R.id.btn_disconnect, "연결 해제됨")
        val bytes = sink.received()

        val init = bytes.indexOf(byteArrayOf(0x1B, 0x40))
        val text = bytes.indexOf("Hello Woosim".toByteArray(), init)
        val (widthBytes, height, offset) = findRaster(bytes, text)!!
        val cut = bytes.indexOf(byteArrayOf(0x1D, 0x56, 0x41, 0x00), offset + widthBytes * height)
        assertTrue("$init $text $offset $cut", init >= 0 && text > init && offset > text && cut > offset)
        assertEquals(80, widthBytes) // 640 dots on 80 mm paper
        // The test image is black drawing on white: the raster holds some dots, mostly paper.
        val dots = (offset until offset + widthBytes * height).sumOf { Integer.bitCount(bytes[it].toInt() and 0xFF) }
        assertTrue(dots in 1 until widthBytes * 8 * height / 4)
    }
}
