package com.dratetia.smileprintauto.ipp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dratetia.smileprintauto.ipp.api.IppStyleApiClient
import com.dratetia.smileprintauto.ipp.api.IppStyleApiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IppStyleApiClientTest {

    private val api = IppStyleApiStandIn(linkedMapOf("toon" to "카툰", "sketch" to "스케치"))

    @Before
    fun setUp() {
        api.start()
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
            .edit().putString("ipp_api_url", api.baseUrl).commit()
    }

    @After
    fun tearDown() = api.stop()

    @Test
    fun registeredKeyListsTheStylesAndAnUnknownKeyIsRefused() {
        val client = IppStyleApiClient(ApplicationProvider.getApplicationContext<Context>())
        val key = client.registerKey("lobby", "admin@example.com").getOrThrow().api_key
        assertEquals("lobby", api.keys[key]!!.location)

        val styles = client.getStyles(key).getOrThrow()
        assertEquals(listOf("toon" to "카툰", "sketch" to "스케치"), styles.map { it.style_id to it.style_name })

        val refused = client.getStyles("not-a-key")
        assertTrue(refused.isFailure)
        assertEquals("스타일 조회 실패: 401", refused.exceptionOrNull()!!.message)
    }
}
