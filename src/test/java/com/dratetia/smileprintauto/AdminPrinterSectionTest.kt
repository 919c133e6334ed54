package com.dratetia.smileprintauto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dratetia.smileprintauto.printer.bondWoosimPrinter
import com.dratetia.smileprintauto.stubs.NetworkPrinterStandIn
import com.dratetia.smileprintauto.woosim_sdk.activity.WoosimTestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/** The admin screen's 프린터 section: network printer card actions, Bixolon setup, and the editors it opens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdminPrinterSectionTest {
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule<AdminActivity>(effectContext = kotlinx.coroutines.Dispatchers.Main)

    private val prefs get() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("AppSettings", Context.MODE_PRIVATE)

    private fun openSection(title: String) {
        rule.onNode(hasText(title) and isSelectable()).performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun waitFor(timeoutMs: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(50)
        }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Network printer chosen at 127.0.0.1, a test image saved, the 프린터 section open. */
    private fun openNetworkPrinterCard() {
        prefs.edit().putString("printer_type", "SYSTEM_PRINTER").putString("system_printer_ip", "127.0.0.1").commit()
        saveTestImage(prefs, Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })
        rule.activityRule.scenario.recreate()
        openSection("프린터")
    }

    // The card's second row: connection test (the second "연결 테스트") and "인쇄 테스트".
    private fun clickRowConnectionTest() = rule.onAllNodesWithText("연결 테스트")[1].performScrollTo().performClick()
    private fun clickRowTestPrint() = rule.onNodeWithText("인쇄 테스트").performScrollTo().performClick()

    @Test
    fun connectionTestReachesTheNetworkPrinter() {
        NetworkPrinterStandIn().use {
            openNetworkPrinterCard()
            clickRowConnectionTest()
            waitFor(30_000) { shown("✅ 프린터 연결 성공!") }
        }
    }

    @Test
    @Config(shadows = [com.dratetia.smileprintauto.fcm.ShadowPdfDocument::class])
    fun testPrintSendsThePjlWrappedPdfToTheNetworkPrinter() {
        NetworkPrinterStandIn().use { printer ->
            openNetworkPrinterCard()
            clickRowTestPrint()
            val job = printer.awaitJob(30_000)
            assertNotNull("no job reached the network printer", job)
            assertNotNull("the job carries no PDF", job!!.pdf)
            assertEquals(listOf("@PJL JOB", "@PJL SET COLORMODE=COLOR", "@PJL SET COPIES=1", "@PJL SET RESOLUTION=600",
                "@PJL ENTER LANGUAGE=PDF", "@PJL EOJ"), job.pjl)
            waitFor(30_000) { shown("✅ 인쇄 완료!") }
        }
    }

    @Test
    @Config(shadows = [com.dratetia.smileprintauto.fcm.ShadowPdfDocument::class])
    fun printerDownGivesTheCodesMessages() {
        // Another run on this machine may hold port 9100 for a moment: wait until nothing listens.
        waitFor(60_000) { runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 9100), 500) } }.isFailure }
        openNetworkPrinterCard()
        clickRowConnectionTest()
        waitFor(30_000) { shown("❌ 연결 실패 - IP 주소 확인") }
        assertEquals("연결 실패 - 프린터 IP 주소를 확인하세요", ShadowToast.getTextOfLatestToast())
        clickRowTestPrint()
        waitFor(30_000) { shown("Port 9100: 연결 거부") }
    }

    @Test
    fun bixolonSetupConnectsToThePairedPrinterAndPrintsTheTestLabel() {
        val device = org.robolectric.shadows.ShadowBluetoothDevice.newInstance("74:F0:7D:12:34:56")
        bondWoosimPrinter(ApplicationProvider.getApplicationContext()) // grants the permissions and enables the adapter
        shadowOf(device).setName("BIXOLON SPP-L310")
        val adapter = (rule.activity.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager).adapter
        shadowOf(adapter).setBondedDevices(setOf(device))
        openSection("프린터")
        rule.onNode(isToggleable() and hasAnySibling(hasText("BIXOLON 프린터 사용"))).performScrollTo().performClick()
        rule.onNodeWithText("기본 연결").performScrollTo().performClick()
        waitFor(30_000) { shown("✅ 연결됨: BIXOLON SPP-L310") }
        rule.onNodeWithText("🧪 텍스트 테스트 출력").performScrollTo().performClick()
        waitFor(30_000) { shown("✅ 테스트 출력 완료") }
        assertTrue(File(rule.activity.filesDir, "bixolon_labels/label_1.png").isFile)
    }

    @Test
    fun woosimTestScreenAndPromptEditorOpenFromTheirSections() {
        openSection("프린터")
        rule.onNodeWithText("Woosim 테스트 화면").performScrollTo().performClick()
        assertEquals(WoosimTestActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component!!.className)

        openSection("AI")
        rule.onNodeWithText("프롬프트 편집기").performScrollTo().performClick()
        assertEquals(PromptEditorActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component!!.className)
    }
}
