/*
 * Exercises the admin screen's 프린터 section: setting up a paired label printer, connecting to it
 * and printing a test label, then opening the printer test screen and the AI section's prompt
 * editor. Bluetooth state is prepared through Robolectric shadows before the section opens.
 * Progress is followed through status texts with the shared waitFor, which pumps the main looper.
 */
package com.dratetia.smileprintauto

import android.content.Context
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dratetia.smileprintauto.printer.bondWoosimPrinter
import com.dratetia.smileprintauto.woosim_sdk.activity.WoosimTestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The admin screen's 프린터 section: Bixolon setup, and the editors it opens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdminPrinterSectionTest : AdminScreen() {
    /**
     * Substring match, so a status line with extra text around the searched phrase still counts.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun bixolonSetupConnectsToThePairedPrinterAndPrintsTheTestLabel() {
        // The name set below is the one the connected status line must show.
        val device = org.robolectric.shadows.ShadowBluetoothDevice.newInstance("74:F0:7D:12:34:56")
        // The helper's return value is discarded; only its effect on the adapter and permissions
        // matters here.
        bondWoosimPrinter(ApplicationProvider.getApplicationContext()) // grants the permissions and enables the adapter
        shadowOf(device).setName("BIXOLON SPP-L310")
        val adapter = (rule.activity.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager).adapter
        // Replaces the bonded set with this single device, so it is the only paired device the
        // section can see.
        shadowOf(adapter).setBondedDevices(setOf(device))
        openSection("프린터")
        // Pins the switch that sits beside the label text rather than any toggle on the screen.
        rule.onNode(isToggleable() and hasAnySibling(hasText("BIXOLON 프린터 사용"))).performScrollTo().performClick()
        rule.onNodeWithText("기본 연결").performScrollTo().performClick()
        // Connecting is asynchronous, so the test waits up to 30 s for the status naming the
        // device.
        waitFor(30_000) { shown("✅ 연결됨: BIXOLON SPP-L310") }
        rule.onNodeWithText("🧪 텍스트 테스트 출력").performScrollTo().performClick()
        waitFor(30_000) { shown("✅ 테스트 출력 완료") }
        // A finished test print leaves the rendered label as label_1.png in the app's files, and
        // this file is what the test checks.
        assertTrue(File(rule.activity.filesDir, "bixolon_labels/label_1.png").isFile)
    }

    @Test
    fun woosimTestScreenAndPromptEditorOpenFromTheirSections() {
        openSection("프린터")
        rule.onNodeWithText("Woosim 테스트 화면").performScrollTo().performClick()
        // nextStartedActivity pops the recorded intent, so the second check below sees only the
        // editor launch.
        assertEquals(WoosimTestActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component!!.className)

        openSection("AI")
        rule.onNodeWithText("프롬프트 편집기").performScrollTo().performClick()
        assertEquals(PromptEditorActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component!!.className)
    }
}
