/*
 * Drives MainActivity's kiosk screen under Robolectric with a bonded Bluetooth printer,
 * preferences written before launch and a PrintSyncServer whose URL the app is given. KioskScreen
 * holds the shared setup and the steps, and each subclass supplies the Compose rule.
 * KioskScreenTest covers the camera photo screen with the admin password dialog, direct printing
 * to NetworkPrinterStandIn, a gallery pick served by its own provider, and the video button. A
 * test must call startKiosk before any other step, because it creates the scenario that
 * activity(), takePhoto and tearDown use; tearDown closes it and clears the same process-wide
 * singletons that setUp clears.
 */
package com.dratetia.smileprintauto.ui.screens

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dratetia.smileprintauto.AdminActivity
import com.dratetia.smileprintauto.MainActivity
import com.dratetia.smileprintauto.activity.VideoSelectionActivity
import com.dratetia.smileprintauto.printer.BluetoothPrinterManager
import com.dratetia.smileprintauto.printer.UnifiedPrinterManager
import com.dratetia.smileprintauto.printer.UnifiedPrinterManagerSingleton
import com.dratetia.smileprintauto.stubs.PrintSyncServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice

/** The kiosk screen with a paired Woosim printer, and the steps the tests take on it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp")
abstract class KioskScreen {

    /**
     * Left abstract so each subclass picks its rule; KioskAiTest's rule runs effects on the main
     * dispatcher.
     */
    abstract val compose: ComposeTestRule

    protected val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is the preferences file the app reads. Every write here uses commit, so the values are
     * stored before the activity reads them.
     */
    protected val prefs = app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
    /**
     * Created with each test instance and closed in tearDown; only its url is handed to the app.
     */
    private val sync = PrintSyncServer()
    /**
     * Set only by startKiosk. tearDown reads it, so a test that never calls startKiosk fails there
     * with an uninitialized-property error.
     */
    protected lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        // Cleared before the test as well as after it, so an instance left behind when an earlier
        // tearDown stopped early cannot carry its Application or connection into this test.
        resetPrinterSingletons()
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN
        )
        // a paired Woosim printer on Robolectric's Bluetooth
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            ?: BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = ShadowBluetoothDevice.newInstance("00:15:0E:12:34:56")
        shadowOf(device).setName("WOOSIM WSP-i450")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        // Exactly one bonded device, so bondedDevices.first() in KioskAiTest finds this printer.
        shadowOf(adapter).setBondedDevices(setOf(device))
        // These values are in place before MainActivity starts. Tests that need other values write
        // them before startKiosk (show_gallery, show_system_camera_video), or after it, as the
        // direct-print test does with printer_type.
        prefs.edit().putString("printer_type", "WOOSIM").putInt("printer_delay", 0)
            .putBoolean("show_system_camera", true).putBoolean("print_datetime", false)
            .putString("print_sync_url", sync.url).commit()
    }

    @After
    fun tearDown() {
        scenario.close()
        // disconnect goes through getInstance, so it has to run before resetPrinterSingletons. Run
        // afterwards, it would create a new, unconnected instance instead of dropping the live
        // one.
        BluetoothPrinterManager.getInstance(app).disconnect()
        resetPrinterSingletons()
        sync.close()
    }

    private fun resetPrinterSingletons() {
        UnifiedPrinterManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        BluetoothPrinterManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // UnifiedPrinterManagerSingleton is a Kotlin object, so its instance field belongs to the
        // object itself and the object is passed as the receiver; the two static fields above take
        // null.
        UnifiedPrinterManagerSingleton::class.java.getDeclaredField("instance").apply { isAccessible = true }
            .set(UnifiedPrinterManagerSingleton, null)
        // the view-model factory keeps the first test's Application in a static (one per process
        // on a device): without this, a later test's CameraViewModel reads the first test's settings
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /** Lets the clock and the background threads run until [done] holds ([seconds] at most). */
    protected fun runUntil(seconds: Int = 10, done: () -> Boolean) {
        // The deadline is in wall-clock time: the default of 10 seconds allows 10 000 ms of real
        // time, however far the looper's own clock has moved.
        val until = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < until) {
            // Each pass advances Robolectric's main-looper clock by 100 ms, which runs delayed
            // posts such as the view model's one-second printer start. The 20 ms real sleep lets
            // worker threads and sockets make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // Checked once more so that a timeout fails here, rather than letting the next step act on
        // a screen that is not ready.
        assertTrue(done())
    }

    /**
     * Matches substrings across all nodes, so a label that merely contains the text counts, and
     * several matches count as shown.
     */
    protected fun shown(text: String) =
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    protected fun activity(): Activity {
        // onActivity runs the block synchronously on the main thread, so a is set before it is
        // read; the !! fails if the scenario holds no activity.
        var a: Activity? = null
        scenario.onActivity { a = it }
        return a!!
    }

    protected fun startKiosk() {
        // the printer is up before the screen opens (its own start and the view model's would
        // share Robolectric's one socket of the device)
        val printer = UnifiedPrinterManagerSingleton.getInstance(app)
        // Waits up to the default 10 seconds for the Bluetooth connection and fails the test if it
        // never comes up.
        runUntil { printer.isConnected() }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // the view model starts the printer a second after it opens
        runUntil { shown("(연결됨)") }
    }

    /** Takes a photo with the system camera button: the camera app answers with the photo. */
    protected fun takePhoto() {
        // A 120 x 80 red bitmap, returned as the "data" extra, which is how ACTION_IMAGE_CAPTURE
        // hands back a thumbnail when no output URI was given.
        val photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        compose.onNodeWithText("카메라").performClick()
        compose.waitForIdle()
        // Read after waitForIdle so the click's launch has reached the shadow's queue of started
        // activities.
        val camera = shadowOf(activity()).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        shadowOf(activity()).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        // Taking this start off the queue is what lets the password test later assert that no
        // activity was started.
        shadowOf(activity()).nextStartedActivity // the camera app's start, answered above
        // The print buttons appear only once the screen holds the photo.
        runUntil { shown("직접인쇄") }
    }
}

/**
 * Uses the rule's default effect context, unlike KioskAiTest.
 */
@RunWith(RobolectricTestRunner::class)
class KioskScreenTest : KioskScreen() {

    @get:Rule
    override val compose = createEmptyComposeRule()

    @Test
    fun photoFromTheSystemCameraIsShownWithThePrintButtons_adminPasswordIsChecked() {
        startKiosk()
        takePhoto()
        compose.onNodeWithText("다시 찍기").assertExists()
        compose.onNodeWithText("AI이미지").assertExists()

        // Going back to the camera screen brings the settings button back.
        compose.onNodeWithText("다시 찍기").performClick()
        compose.onNodeWithText("설정").performClick()
        compose.onNodeWithText("비밀번호").performTextInput("0000")
        compose.onNodeWithText("확인").performClick()
        // A wrong password keeps the dialog open with its error and starts nothing. The null check
        // relies on takePhoto having consumed the camera start.
        compose.onNodeWithText("비밀번호가 올바르지 않습니다").assertExists()
        assertEquals(null, shadowOf(activity()).nextStartedActivity)

        // Cancel, then reopen, so the second attempt starts in a new dialog.
        compose.onNodeWithText("취소").performClick()
        compose.onNodeWithText("설정").performClick()
        compose.onNodeWithText("비밀번호").performTextInput("1234")
        compose.onNodeWithText("확인").performClick()
        // Lets the click's navigation reach the shadow before the started activity is read.
        compose.waitForIdle()
        assertEquals(AdminActivity::class.java.name, shadowOf(activity()).nextStartedActivity.component!!.className)
    }

    /**
     * Only this test runs with ShadowPdfDocument installed.
     */
    @Test
    @Config(shadows = [com.dratetia.smileprintauto.fcm.ShadowPdfDocument::class])
    fun directPrintSendsThePhotoToTheNetworkPrinter() {
        startKiosk()
        takePhoto()
        com.dratetia.smileprintauto.stubs.NetworkPrinterStandIn().use { printer ->
            prefs.edit().putString("printer_type", "SYSTEM_PRINTER").putString("system_printer_ip", "127.0.0.1").commit()
            compose.onNodeWithText("직접인쇄").performClick()
            var job: com.dratetia.smileprintauto.stubs.NetworkPrinterStandIn.Job? = null
            // The elvis keeps a job once one has arrived. awaitJob(50) is polled between
            // runUntil's looper steps, so the app's printing work keeps running between polls.
            runUntil { job = job ?: printer.awaitJob(50); job != null }
            assertTrue(job!!.pdf != null)
            // After the job, the completion toast on the main thread must also show.
            runUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "시스템 프린터 인쇄 완료" }
        }
    }

    /** The gallery app's provider: serves the files of the app's cache directory. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(java.io.File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * No metadata is served; openFile is the only method that returns data.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun photoPickedFromTheGalleryIsShown() {
        // Written before startKiosk so the gallery button the test presses is present at launch.
        prefs.edit().putBoolean("show_gallery", true).commit()
        val file = java.io.File(app.cacheDir, "picked.png")
        // A 90 x 60 blue PNG at quality 100, written before the screen exists.
        file.outputStream().use { Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        startKiosk()
        compose.onNodeWithText("갤러리").performClick()
        compose.waitForIdle()
        val picker = shadowOf(activity()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // the gallery answers with a content:// URI of its provider
        Robolectric.setupContentProvider(Gallery::class.java, "media.gallery")
        shadowOf(activity()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media.gallery/picked.png")))
        runUntil { shown("직접인쇄") }
        var shownImage: Bitmap? = null
        scenario.onActivity { shownImage = ViewModelProvider(it)[com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel::class.java].screenState.value.capturedImage }
        // A width of 90 and blue at (10, 10) show that the screen holds the picked file at its own
        // size.
        assertEquals(90, shownImage!!.width)
        assertEquals(Color.BLUE, shownImage!!.getPixel(10, 10))
    }

    @Test
    fun videoButtonOpensTheVideoSelection() {
        prefs.edit().putBoolean("show_system_camera_video", true).commit()
        startKiosk()
        compose.onNodeWithText("동영상").performClick()
        compose.waitForIdle()
        // A single press both starts VideoSelectionActivity and shows the toast; the test checks
        // both.
        assertEquals(VideoSelectionActivity::class.java.name, shadowOf(activity()).nextStartedActivity.component!!.className)
        assertEquals("시스템 카메라 비디오 기능을 찾을 수 없습니다", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }
}
