/*
 * Drives the admin screen's IPP section end to end against the server from
 * IppStyleApiStandIn.start(). The test switches the print server on, checks the shown URL and the
 * QR dialog, registers an API key and saves one style. State passes through the AppSettings
 * preferences from AdminScreen: the API URL is written before the section opens, and the key the
 * screen stores is read back to find the server-side record. The chosen styles are read back as
 * JSON. The Wi-Fi shadow is set up before the section opens, and its address is the host the shown
 * URL must carry.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.net.wifi.WifiManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dratetia.smileprintauto.ipp.IppServerService
import com.dratetia.smileprintauto.ipp.api.IppStyleApiStandIn
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdminIppSectionTest : AdminScreen() {
    @Test
    fun ippServerSwitchedOnThenApiKeyRegisteredAndAStyleSaved() {
        // The server offers one style with id toon and name 카툰, and the test later expects exactly
        // this pair as the first saved entry.
        val api = IppStyleApiStandIn(linkedMapOf("toon" to "카툰")).start()
        try {
            // commit() writes synchronously, so the URL is in place before the section is opened
            // and reads it.
            prefs.edit().putString("ipp_api_url", api.baseUrl).commit()
            // The shadowed Wi-Fi connection reports the loopback address, which is the host
            // expected in the IPP URL asserted below.
            val wifi = ShadowWifiInfo.newInstance()
            shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"))
            shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifi)

            openSection("IPP")
            // onNode fails if more than one node matches, so the server switch must be the only
            // toggleable node in the section.
            rule.onNode(isToggleable()).performClick()
            rule.waitForIdle()
            assertTrue(prefs.getBoolean("ipp_server_enabled", false))
            // Switching on must both store the flag and start IppServerService; nextStartedService
            // pops the first service start recorded by the shadow application.
            assertEquals(IppServerService::class.java.name, shadowOf(rule.activity.application).nextStartedService.component!!.className)
            rule.onNodeWithText("IPP URL: ipp://127.0.0.1:8631/ipp/print").assertExists()
            rule.onNodeWithText("QR 코드 보기").performScrollTo().performClick()
            rule.onNodeWithContentDescription("프린터 설치 QR 코드").assertExists()
            rule.onNodeWithText("닫기").performClick()

            rule.onNodeWithText("접수처 위치").performScrollTo().performTextInput("1층 로비")
            rule.onNodeWithText("관리자 이메일").performScrollTo().performTextInput("admin@example.com")
            rule.onNodeWithText("API 키 생성").performScrollTo().performClick()
            // Key generation finishes asynchronously, so the main looper is pumped for up to 30 s
            // until the screen has stored ipp_api_key.
            waitFor(30_000) { prefs.getString("ipp_api_key", null) != null }
            val key = prefs.getString("ipp_api_key", null)!!
            // The typed location must reach the server; getValue throws if the server never saw
            // the stored key.
            assertEquals("1층 로비", api.keys.getValue(key).location)

            // The style section reads the key when it is composed: reopen the IPP section.
            openSection("프린터")
            openSection("IPP")
            // Style names are fetched with the new key, so the test waits until 카툰 is on screen.
            waitFor(30_000) { rule.onAllNodes(hasText("카툰")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("카툰").performSemanticsAction(SemanticsActions.OnClick)
            rule.onNodeWithText("체크 (변경 적용)").performScrollTo().performClick()
            rule.waitForIdle()
            // Saved styles are a JSON array of objects with id and name. If nothing was saved, the
            // [] default makes getJSONObject(0) throw.
            val saved = JSONArray(prefs.getString("ipp_enabled_styles", "[]"))
            assertEquals("toon", saved.getJSONObject(0).getString("id"))
            assertEquals("카툰", saved.getJSONObject(0).getString("name"))
        } finally {
            // In the finally block, so the server is stopped even when an assertion fails.
            api.stop()
        }
    }
}
