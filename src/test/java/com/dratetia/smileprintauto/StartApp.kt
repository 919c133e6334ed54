/*
 * Runs the app's launch path on Robolectric against DeviceApiServer and PrintSyncServer. It writes
 * their URLs into AppSettings and grants camera and Bluetooth permissions before any activity
 * exists. It then builds the launcher activity from the package's launch intent and follows the
 * intent that activity starts to MainActivity, saving a PNG of each screen. Both servers are
 * closed by their use blocks even when an assertion fails. The run ends by checking that
 * DeviceApiServer holds exactly one registration, under the id the app stored in device_unique_id.
 */
package com.dratetia.smileprintauto

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ApplicationProvider
import com.dratetia.smileprintauto.stubs.DeviceApiServer
import com.dratetia.smileprintauto.stubs.PrintSyncServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command: starts the stand-in servers on 127.0.0.1, points the AppSettings URL
 * keys at them, launches the manifest's launcher activity, lets the clock run and writes a PNG of
 * each screen it reaches to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Relative to the test run's working directory; mkdirs creates the folder when missing and
     * does nothing when it exists.
     */
    private val screens = File("target/screens").apply { mkdirs() }

    private fun snap(activity: Activity, name: String) {
        // Idles the main looper first so pending layout and drawing are done before the root view
        // is drawn; PNG is lossless, so the quality value 100 has no effect.
        shadowOf(Looper.getMainLooper()).idle()
        File(screens, "$name.png").outputStream().use {
            activity.window.decorView.rootView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    @Test
    fun start() {
        DeviceApiServer().use { deviceApi ->
            PrintSyncServer().use { printSync ->
                app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
                    .putString("device_api_url", deviceApi.baseUrl)
                    .putString("print_sync_url", printSync.url)
                    .apply()
                // Granted before launch so the activities find the permissions already held when
                // they start.
                shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

                // The class name comes from the manifest's launcher entry, so the test follows
                // whichever activity that is; !! fails at once if the package has none.
                val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
                @Suppress("UNCHECKED_CAST")
                val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
                // setup() drives the activity through create, start and resume and makes its
                // window visible.
                val splash = Robolectric.buildActivity(launcher, launch).setup().get()
                snap(splash, "1-${launcher.simpleName}")

                // the splash waits 2.5 s (a coroutine delay, real time), then opens the main screen
                var next: Intent? = null
                val until = System.currentTimeMillis() + 10_000
                // Each round advances the looper clock by 100 ms and sleeps 50 ms of real time,
                // because the splash delay runs on real time. After 10 s the loop stops and next!!
                // fails the test.
                while (next == null && System.currentTimeMillis() < until) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    Thread.sleep(50)
                    // Stays null until the splash starts an activity.
                    next = shadowOf(splash).nextStartedActivity
                }
                next!!
                assertEquals(MainActivity::class.java.name, next.component!!.className)
                assertTrue(splash.isFinishing)

                // MainActivity is built from the captured intent, so any extras set by the splash
                // reach it.
                val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
                // Two seconds of looper time let startup work and the first frames settle before
                // the snapshot.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                snap(main, "2-MainActivity")

                // registration runs on its own thread: the stand-in holds it once it lands
                val deadline = System.currentTimeMillis() + 10_000
                // Registration fills devices from another thread, so the loop polls for up to 10 s
                // of real time.
                while (deviceApi.devices.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
                val deviceId = app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getString("device_unique_id", null)
                // Exactly one device must be registered, and its key must equal the stored id; a
                // missing id makes the list [null] and fails.
                assertEquals(listOf(deviceId), deviceApi.devices.keys.toList())
            }
        }
    }
}
