package com.dratetia.smileprintauto.ui.screens

import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings
import com.dratetia.smileprintauto.ai.AiServerStandIn
import com.dratetia.smileprintauto.ai.PromptMode
import com.dratetia.smileprintauto.printer.BondedPrinterSink
import com.dratetia.smileprintauto.printer.findRaster
import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The AI button on the kiosk screen, with AIManager pointed at the AI stand-in. The screen's print
 * coroutine shows its toasts after awaiting the AI result: the rule runs effects on the main
 * thread, as the app's own scope does.
 */
@RunWith(RobolectricTestRunner::class)
class KioskAiTest : KioskScreen() {

    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    override val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    private fun aiOn(ai: AiServerStandIn, change: (AISettings) -> AISettings = { it }) {
        prefs.edit().apply { ai.settings().forEach { (k, v) -> putString(k, v) } }.commit()
        AIManager(app).saveAISettings(change(AISettings(enabled = true, openAiApiKey = "ok", promptMode = PromptMode.NONE)))
    }

    @Test
    fun aiButtonShowsTheProgressViewThenTheAiImageFromTheStandIn() {
        val ai = AiServerStandIn().start()
        aiOn(ai) { it.copy(showPreview = true) }
        startKiosk()
        takePhoto()
        // the photo is printed first (the printer's socket is read), then the AI image is previewed
        val printer = BondedPrinterSink(BluetoothAdapter.getDefaultAdapter().bondedDevices.first())
        compose.onNodeWithText("AI이미지").performClick()
        runUntil { shown("인쇄 중입니다...") }
        runUntil(20) { shown("AI 캐리커처 미리보기") }
        assertTrue(findRaster(printer.received()) != null)
        ai.stop()
        assertEquals(listOf("POST /v1/images/generations"), ai.requests)
        // the stand-in draws a 1024 px image from the prompt: that is the one previewed
        var previewed: Bitmap? = null
        scenario.onActivity { previewed = ViewModelProvider(it)[CameraViewModel::class.java].screenState.value.aiPreviewBitmap }
        assertEquals(1024, previewed!!.width)
        assertEquals(1, AIManager(app).loadAISettings().currentDayUsage)
    }

    @Test
    fun aiOffPastTheDailyLimitAndServerDownShowTheirMessages() {
        val ai = AiServerStandIn().start()
        aiOn(ai) { it.copy(enabled = false, skipOriginalPrint = true) }
        startKiosk()
        takePhoto()
        compose.onNodeWithText("AI이미지").performClick()
        runUntil { ShadowToast.getTextOfLatestToast() == "인쇄할 이미지가 없습니다" }
        runUntil { shown("AI이미지") }

        // the admin turns AI on with today's limit used up; the kiosk reads it when it comes back
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
        aiOn(ai) { it.copy(skipOriginalPrint = true, dailyLimit = 2, currentDayUsage = 2, lastResetDate = today) }
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("AI이미지").performClick()
        runUntil { ShadowToast.getTextOfLatestToast() == "일일 사용 제한 초과 (2/2)" }
        assertTrue(ai.requests.isEmpty())
        runUntil { shown("AI이미지") }

        AIManager(app).saveAISettings(AIManager(app).loadAISettings().copy(dailyLimit = 3))
        ai.stop()
        compose.onNodeWithText("AI이미지").performClick()
        runUntil { ShadowToast.getTextOfLatestToast()?.startsWith("AI 생성 실패: OpenAI 연결 실패") == true }
    }
}
