package com.dratetia.smileprintauto

import android.app.Activity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import com.dratetia.smileprintauto.ai.AiServerStandIn
import com.dratetia.smileprintauto.fcm.DeviceRegistrationManager
import com.dratetia.smileprintauto.stubs.DeviceApiServer
import com.dratetia.smileprintauto.stubs.NetworkPrinterStandIn
import com.dratetia.smileprintauto.stubs.SettingsApiServer
import kotlinx.coroutines.runBlocking
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.assertIsOn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdminActivityTest : AdminScreen() {
    /**
     * Matching both toggleable and the label picks the switch itself, not another node showing the
     * same text.
     */
    private fun switchOf(label: String): SemanticsNodeInteraction =
        rule.onNode(isToggleable() and hasText(label))

    @Test
    fun kioskSettingsAreSavedAndReadBackAfterRestart() {
        openSection("키오스크 설정")
        switchOf("갤러리 버튼").performScrollTo().performClick()
        switchOf("전면 카메라 버튼").performScrollTo().performClick()
        rule.onNodeWithText("80mm").performScrollTo().performClick()
        rule.waitForIdle()
        assertTrue(prefs.getBoolean("show_gallery", false))
        assertTrue(prefs.getBoolean("show_front_camera", false))
        assertEquals(80, prefs.getInt("paper_width_mm", 0))

        // Recreation rebuilds the activity, so the checks after it see values loaded back from
        // prefs, not in-memory state.
        rule.activityRule.scenario.recreate()
        openSection("키오스크 설정")
        switchOf("갤러리 버튼").performScrollTo().assertIsOn()
        // performScrollTo fails when no node shows this text, so the line serves as the assertion
        // that 80mm was read back.
        rule.onNodeWithText("용지 폭: 80mm").performScrollTo()
    }

    @Test
    fun passwordChangeRefusesWrongConfirmationAndSavesRightOne() {
        openSection("키오스크 설정")
        rule.onNodeWithText("관리자 비밀번호 변경").performScrollTo().performClick()
        rule.onNodeWithText("새 비밀번호").performTextInput("5678")
        rule.onNodeWithText("비밀번호 확인").performTextInput("5679")
        rule.onNodeWithText("변경").performClick()
        rule.waitForIdle()
        assertEquals("비밀번호가 일치하지 않습니다", ShadowToast.getTextOfLatestToast())
        // With "1234" as the default, this passes whether nothing or "1234" is stored; either way
        // "5678" was not saved.
        assertEquals("1234", prefs.getString("admin_password", "1234"))

        // The field is cleared first because performTextInput adds to the existing text, which
        // would leave "56795678".
        rule.onNodeWithText("비밀번호 확인").performTextClearance()
        rule.onNodeWithText("비밀번호 확인").performTextInput("5678")
        rule.onNodeWithText("변경").performClick()
        rule.waitForIdle()
        assertEquals("5678", prefs.getString("admin_password", null))
    }

    @Test
    fun testImagePickedWithPhotoPickerIsSavedAndCleared() {
        val file = File(rule.activity.cacheDir, "pick.png")
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // A real 40x30 PNG on disk gives the picker result a file that decodes.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        openSection("테스트 이미지")
        rule.onNodeWithText("이미지 선택").performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        // The picker is launched for a result; null here means the button started nothing.
        val started = shadow.peekNextStartedActivityForResult()
        assertNotNull("the photo picker was not launched", started)
        // The file URI is delivered as the picker's OK result to the activity's waiting launcher.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Decoding and saving finish later on the main looper, so prefs are polled instead of
        // checked after one idle.
        waitFor(30_000) { prefs.getString("admin_test_image", null) != null }

        rule.onNodeWithText("이미지 초기화").performClick()
        rule.waitForIdle()
        assertEquals(null, prefs.getString("admin_test_image", null))
    }

    @Test
    fun pickedFileThatIsNoImageShowsTheLoadError() {
        // Plain text under a file URI makes image decoding fail.
        val file = File(rule.activity.cacheDir, "pick.txt").apply { writeText("not an image") }

        openSection("테스트 이미지")
        rule.onNodeWithText("이미지 선택").performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        val started = shadow.peekNextStartedActivityForResult()
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor(30_000) { ShadowToast.getTextOfLatestToast() == context.getString(R.string.image_load_failed) }
        // After the failure toast, nothing may have been stored.
        assertEquals(null, prefs.getString("admin_test_image", null))
    }

    /**
     * Robolectric's log goes to standard output before each test.
     */
    @org.junit.Before fun log() { org.robolectric.shadows.ShadowLog.stream = System.out }

    private fun saveTestImageAndRestart() {
        val bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        saveTestImage(prefs, bitmap)
        // Recreating after saving lets the screen load the 60x40 blue image when it starts.
        rule.activityRule.scenario.recreate()
    }

    @Test
    fun printerTypeIsSavedAndBackedUpToTheSettingsApi() {
        SettingsApiServer().use { server ->
            prefs.edit().putString("settings_api_url", server.baseUrl).commit()
            android.provider.Settings.Secure.putString(rule.activity.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "admin-test-device")
            openSection("프린터")
            rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[2].performClick()
            rule.onNodeWithText("프린터 타입 저장").performScrollTo().performClick()
            waitFor(30_000) { server.settings.isNotEmpty() }
            assertEquals("SYSTEM_PRINTER", prefs.getString("printer_type", null))
            assertEquals("SYSTEM_PRINTER", server.settings["admin-test-device"]!!.getString("printerType"))
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = [com.dratetia.smileprintauto.fcm.ShadowPdfDocument::class])
    fun networkTestPrintReachesThePrinterStandIn() {
        NetworkPrinterStandIn().use { printer ->
            prefs.edit().putString("printer_type", "SYSTEM_PRINTER").putString("system_printer_ip", "127.0.0.1").commit()
            saveTestImageAndRestart()
            openSection("프린터")
            rule.onNodeWithText("🖨️ 테스트 인쇄").performScrollTo().performClick()
            waitFor(20_000) { printer.jobs.isNotEmpty() }
            val job = printer.jobs.first()
            assertNotNull("no job reached the network printer", job)
            assertNotNull("the job carries no PDF", job!!.pdf)
            // The job's PJL header must switch the printer language to PDF before the document.
            assertTrue(job.pjl.contains("@PJL ENTER LANGUAGE=PDF"))
        }
    }

    @Test
    fun deviceLocationIsSavedToTheDeviceApi() {
        DeviceApiServer().use { server ->
            prefs.edit().putString("device_api_url", server.baseUrl).commit()
            runBlocking { DeviceRegistrationManager.registerDevice(rule.activity) }
            assertEquals(1, server.devices.size)
            openSection("기기 정보")
            rule.onNodeWithText("편집").performClick()
            rule.onNodeWithText("설치 위치").performTextClearance()
            rule.onNodeWithText("설치 위치").performTextInput("1층 로비")
            rule.onNodeWithText("위치 저장").performClick()
            waitFor(30_000) { server.devices.values.single().optString("location") == "1층 로비" }
            rule.onNodeWithText("설치 위치: 1층 로비").assertExists()
        }
    }

    @Test
    fun promptTemplateShowsInTheFieldAndIsWhatSaveKeeps() {
        openSection("AI")
        // "고정" picks the fixed prompt, and clicking the template then fills the field with its
        // text.
        rule.onNodeWithText("고정").performScrollTo().performClick()
        rule.onNodeWithText("단정한 초상화").performScrollTo().performClick()
        rule.onNodeWithText("설정 저장").performScrollTo().performClick()
        rule.waitForIdle()
        val template = "neat portrait, clean background, tidy hair, natural expression, high quality"
        rule.onNodeWithText(template).assertExists()
        // The saved sdFixedPrompt must equal the text shown, so what the field shows is what save
        // keeps.
        assertEquals(template, com.dratetia.smileprintauto.ai.AIManager(context).loadAISettings().sdFixedPrompt)
    }

    @Test
    fun claudeTestShowsTheStandInAnswer() {
        val ai = AiServerStandIn().start()
        try {
            prefs.edit().apply { ai.settings().forEach { (k, v) -> putString(k, v) } }.commit()
            saveTestImageAndRestart()
            openSection("AI")
            rule.onNodeWithText("CLAUDE 키").performScrollTo().performClick()
            rule.onNodeWithText("API 키").performTextInput("test-claude-key")
            // Saves the Claude key entered in the dialog before loading from the server.
            rule.onNodeWithText("저장").performClick()
            rule.onNodeWithText("서버에서 불러오기").performScrollTo().performClick()
            // The title line changes to "(불러옴)" once loaded and may wrap, moving the test button: wait for it.
            waitFor(30_000) { rule.onAllNodes(hasText("(불러옴)", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Claude 테스트").performScrollTo().performClick()
            waitFor(40_000) { rule.onAllNodes(hasText("Claude 결과: A person photographed", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            ai.stop()
        }
    }
}
