package com.dratetia.smileprintauto

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.assertIsOn
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdminActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<AdminActivity>()

    private val prefs get() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("AppSettings", Context.MODE_PRIVATE)

    private fun openSection(title: String) {
        rule.onNode(hasText(title) and isSelectable()).performClick()
        rule.waitForIdle()
    }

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

        rule.activityRule.scenario.recreate()
        openSection("키오스크 설정")
        switchOf("갤러리 버튼").performScrollTo().assertIsOn()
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
        assertEquals("1234", prefs.getString("admin_password", "1234"))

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
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        openSection("테스트 이미지")
        rule.onNodeWithText("이미지 선택").performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        val started = shadow.peekNextStartedActivityForResult()
        assertNotNull("the photo picker was not launched", started)
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitUntil(5000) { prefs.getString("admin_test_image", null) != null }

        rule.onNodeWithText("이미지 초기화").performClick()
        rule.waitForIdle()
        assertEquals(null, prefs.getString("admin_test_image", null))
    }

    @Test
    fun screenshotOfEachSection() {
        for (title in adminSections) {
            openSection(title)
            val bitmap = rule.activity.window.decorView.rootView.drawToBitmap()
            val out = File("target/screens/admin-${adminSections.indexOf(title) + 1}.png")
            out.parentFile!!.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}

