package com.dratetia.smileprintauto

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.dratetia.smileprintauto.printer.BluetoothPrinterManager
import com.dratetia.smileprintauto.printer.BondedPrinterSink
import com.dratetia.smileprintauto.printer.bondWoosimPrinter
import com.dratetia.smileprintauto.printer.resetPrinterSingletons
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The admin screen's print-quality section prints the test image on the Woosim printer picked in the printer section. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdminPrintQualityTest : AdminScreen() {
    private lateinit var sink: BondedPrinterSink

    @Before fun setUp() { sink = BondedPrinterSink(bondWoosimPrinter(context)) }
    @After fun tearDown() { BluetoothPrinterManager.getInstance(context).disconnect(); resetPrinterSingletons() }

    private fun waitForText(text: String, timeoutMs: Long = 60_000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "\"$text\" not shown in $timeoutMs ms" }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // The printer paths wait between commands (delay), which in the screen's coroutines runs
            // on the test's main clock.
            rule.mainClock.advanceTimeBy(100)
            rule.waitForIdle()
            Thread.sleep(10)
        }
    }

    /** Saves the test image, picks the bonded printer in the printer section and opens the print-quality section. */
    private fun connectWith(image: Bitmap) {
        saveTestImage(prefs, image)
        rule.activityRule.scenario.recreate()
        openSection("프린터")
        // The printer section's printer manager connects to the bonded Woosim printer by itself; the
        // selection below reuses that shared connection.
        val end = System.currentTimeMillis() + 30_000
        while (!BluetoothPrinterManager.getInstance(context).isConnected()) { check(System.currentTimeMillis() < end); Thread.sleep(50) }
        rule.onNodeWithText("프린터 선택").performClick()
        rule.onNodeWithText("WOOSIM WSP-i450").performClick()
        waitForText("연결됨", 30_000)
        openSection("인쇄 품질")
    }

    private fun printAndCollectBands(button: String = "테스트 이미지 인쇄", done: String = "WoosimLib 인쇄 완료"): List<ByteArray> {
        rule.onNodeWithText(button).performScrollTo().performClick()
        waitForText(done)
        val bytes = sink.received()
        assertEquals(0x1B.toByte(), bytes[0]); assertEquals(0x40.toByte(), bytes[1]) // ESC @ first
        // Each 8-dot band of the image: ESC * 0 nL nH, then one byte a column.
        val bands = mutableListOf<ByteArray>()
        var i = 0
        while (i < bytes.size - 5) {
            if (bytes[i] == 0x1B.toByte() && bytes[i + 1] == 0x2A.toByte() && bytes[i + 2] == 0.toByte()) {
                val width = (bytes[i + 3].toInt() and 0xFF) or ((bytes[i + 4].toInt() and 0xFF) shl 8)
                bands += bytes.copyOfRange(i + 5, i + 5 + width)
                i += 5 + width
            } else i++
        }
        return bands
    }

    @Test
    fun printButtonSendsTheTestImageToTheSelectedWoosimPrinter() {
        // Left half black, right half white.
        val photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 100) photo.setPixel(x, y, if (x < 100) Color.BLACK else Color.WHITE)
        connectWith(photo)

        val bands = printAndCollectBands()
        assertEquals(50, bands.size) // 200x100 at width scale 1.0 of the 800-dot paper: 800x400
        val middle = bands[25]
        assertEquals(800, middle.size)
        assertTrue(middle.take(390).all { it == 0xFF.toByte() })
        assertTrue(middle.drop(410).all { it == 0.toByte() })
    }

    @Test
    fun advancedProcessingPrintsABlackAreaBlack() {
        val photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 100) photo.setPixel(x, y, if (x < 100) Color.BLACK else Color.WHITE)
        connectWith(photo)

        val middle = printAndCollectBands("고급 처리 인쇄", "고급 처리 완료").let { it[it.size / 2] }
        assertTrue(middle.take(middle.size / 3).all { it == 0xFF.toByte() })
        assertTrue(middle.takeLast(middle.size / 3).all { it == 0.toByte() })
    }

    @Test
    fun autoWidthForTheChosenDensityAndTheChosenThresholdReachThePrinter() {
        // Mid gray (150): white at the default threshold 128.
        val photo = Bitmap.createBitmap(992, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(150, 150, 150)) }
        connectWith(photo)

        // The panel's first checkbox is "자동" (auto width), its first radio button the first density (LOW),
        // its second slider the threshold.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[0].performScrollTo().performClick()
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(200f) }
        rule.onNodeWithText("임계값: 200").assertExists()

        val bands = printAndCollectBands()
        // 992 px at LOW: scale 0.5 * 1.6 = 0.8, i.e. 307 of LOW's 384 dots, 0.7995 of the 800-dot paper.
        assertEquals(639, bands[0].size)
        assertTrue(bands[0].all { it == 0xFF.toByte() }) // 150 is below the threshold 200: black
    }
}
