/*
 * Checks DeviceRegistrationManager against a local DeviceApiServer, whose devices map keeps the
 * JSON each device sent under its unique ID. Every test first points device_api_url in AppSettings
 * at that server. The first two tests initialise FirebaseConfig before registering, and the third
 * closes the server first to see failure handling. The server is closed again after each test.
 */
package com.dratetia.smileprintauto.fcm

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dratetia.smileprintauto.stubs.DeviceApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceRegistrationTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
    /**
     * JUnit builds a new test instance per test, so each test gets its own server with an empty
     * devices map.
     */
    private val server = DeviceApiServer()

    @After
    fun stop() = server.close()

    @Test
    fun deviceRegistersWithTheDeviceApiAndUpdatesItsLocation() = runBlocking {
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the manager reads the values in the same process.
        prefs.edit().putString("device_api_url", server.baseUrl)
            .putString("device_unique_id", "kiosk-7").apply()
        FirebaseConfig.initialize(context)

        val result = DeviceRegistrationManager.registerDevice(context)

        assertTrue(result.success)
        assertEquals("registered", result.status)
        assertTrue(DeviceRegistrationManager.isDeviceRegistered(context))
        // no Firebase project here: the stored ID stands in for the installation ID, the token is empty
        val held = server.devices.getValue("kiosk-7")
        assertEquals("", held.getString("fcmToken"))
        // The test expects the location sent at registration, when none was set, to be this one.
        assertEquals("exampleco", held.getString("location"))
        // The package name sent is the app's own application id.
        assertEquals("com.dratetia.smileprintauto", held.getString("packageName"))

        // Updating the location changes both the record on the server and the location the manager
        // keeps locally.
        assertTrue(DeviceRegistrationManager.updateDeviceLocation(context, "lobby"))
        assertEquals("lobby", server.devices.getValue("kiosk-7").getString("location"))
        assertEquals("lobby", DeviceRegistrationManager.getDeviceLocation(context))
    }

    @Test
    fun withoutAStoredIdTheDeviceRegistersAndUpdatesUnderAnIdOfItsOwn() = runBlocking {
        prefs.edit().putString("device_api_url", server.baseUrl).apply()
        FirebaseConfig.initialize(context)

        assertTrue(DeviceRegistrationManager.registerDevice(context).success)
        assertTrue(DeviceRegistrationManager.updateDeviceLocation(context, "lobby"))

        // Without a stored ID, registration generates one and saves it under device_unique_id.
        val id = prefs.getString("device_unique_id", null)
        // The server holds exactly one key, equal to the saved ID, so the location update used the
        // same ID as registration.
        assertEquals(listOf(id), server.devices.keys.toList())
        assertEquals("lobby", server.devices.getValue(id!!).getString("location"))
    }

    @Test
    fun unreachableServerLeavesTheDeviceUnregistered() = runBlocking {
        prefs.edit().putString("device_api_url", server.baseUrl).apply()
        // Closing the server before any call makes every request fail to connect.
        server.close()

        val result = DeviceRegistrationManager.registerDevice(context)

        assertFalse(result.success)
        assertEquals("error", result.status)
        assertFalse(DeviceRegistrationManager.isDeviceRegistered(context))
        // Token updates also fail when the server is unreachable.
        assertFalse(DeviceRegistrationManager.updateFcmToken(context, "t"))
    }
}
