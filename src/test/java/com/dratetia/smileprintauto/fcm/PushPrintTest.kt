/*
 * Follows a print push from FCM to the network printer. push() hands a RemoteMessage to
 * PrintMessagingService, which starts ForegroundPrintService. That service claims the job from
 * PrintQueueServer, downloads and checks the image, prints to NetworkPrinterStandIn and reports
 * each status back. The service works in the background, so the test thread waits with await, and
 * it reads the queue's statusReports and the printer's jobs under their own locks. setUp clears
 * the DevicePrintDatabase singleton and writes the queue URLs, printer settings and device ID;
 * tearDown destroys each started service before closing both servers.
 */
package com.dratetia.smileprintauto.fcm

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dratetia.smileprintauto.database.DevicePrintDatabase
import com.dratetia.smileprintauto.stubs.DeviceApiServer
import com.dratetia.smileprintauto.stubs.NetworkPrinterStandIn
import com.dratetia.smileprintauto.stubs.PrintQueueServer
import com.google.firebase.messaging.RemoteMessage
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfDocument::class])
class PushPrintTest {

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
    private val queue = PrintQueueServer()
    private val printer = NetworkPrinterStandIn()
    /**
     * Each started service controller is kept so tearDown can destroy it before the servers close.
     */
    private val services = mutableListOf<ServiceController<ForegroundPrintService>>()

    @Before
    fun setUp() {
        // The database singleton outlives a Robolectric test; each test starts from a fresh one.
        DevicePrintDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // commit writes synchronously, so the settings are in place before the first service reads
        // them; both queue URLs name the same server, and the printer IP is where
        // NetworkPrinterStandIn listens.
        prefs.edit().putString("print_queue_api_url", queue.baseUrl).putString("print_service_url", queue.baseUrl)
            .putString("printer_type", "SYSTEM_PRINTER").putString("system_printer_ip", "127.0.0.1")
            .putString("device_unique_id", "kiosk-7").commit()
    }

    @After
    fun tearDown() {
        services.forEach { it.destroy() }
        queue.close()
        printer.close()
    }

    private fun photo(rgb: Int): ByteArray {
        // Built with AWT and ImageIO on the JVM side, giving a solid-colour 60x40 PNG to queue as
        // a job's image.
        val image = BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 60) for (y in 0 until 40) image.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** Delivers the push as FCM does (onMessageReceived) and runs the service it starts. */
    private fun push(vararg data: Pair<String, String>) {
        // The messaging service is created through Robolectric, and its handler is called directly
        // with the push data, as FCM would call it.
        val messaging = Robolectric.buildService(PrintMessagingService::class.java).create().get()
        messaging.onMessageReceived(RemoteMessage.Builder("kiosk@fcm.googleapis.com").setData(mapOf(*data)).build())
        // nextStartedService removes the start intent the handler issued; that same intent then
        // builds the print service and delivers onStartCommand with flags 0 and start id 1.
        val started = shadowOf(context).nextStartedService
        assertEquals(ForegroundPrintService::class.java.name, started.component!!.className)
        services.add(Robolectric.buildService(ForegroundPrintService::class.java, started).create().startCommand(0, 1))
    }

    private fun <T> await(what: String, get: () -> T?): T {
        // Polls every 100 ms for up to 60 s and returns the first non-null value; on timeout the
        // AssertionError names what was awaited.
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            get()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Returns null until the job's history row exists and has the wanted status, so the wait
     * covers later status updates too.
     */
    private fun historyRow(jobId: String, status: String) = await("history $jobId $status") {
        runBlocking { DevicePrintDatabase.getInstance(context).devicePrintDao().getPrintByJobId(jobId) }
            ?.takeIf { it.printStatus == status }
    }

    private fun report(jobId: String, status: String) = await("$jobId $status") {
        // The server appends reports from its own threads, so the list is read under its lock.
        synchronized(queue.statusReports) { queue.statusReports.firstOrNull { it.jobId == jobId && it.status == status } }
    }

    @Test
    fun pushedJobIsClaimedVerifiedPrintedReportedThenTheNextQueuedJobIsClaimedAndPrinted() {
        val first = queue.queue("job-1", photo(0xFF0000))
        // job-2 is only queued, not pushed, so printing it shows the service claims the next
        // queued job after the pushed one.
        queue.queue("job-2", photo(0x0000FF), copies = 1)

        // print_count 2 asks for two copies of job-1.
        push("jobId" to "job-1", "imageUrl" to queue.imageUrl("job-1"), "imageHash" to first.imageHash,
            "print_count" to "2")

        // Waiting for the last expected report means the reports before it have already arrived,
        // so the whole list can be compared in order.
        report("job-2", "completed")
        val reports = synchronized(queue.statusReports) { queue.statusReports.map { "${it.jobId} ${it.status} ${it.deviceId}" } }
        assertEquals(listOf("job-1 processing kiosk-7", "job-1 completed kiosk-7",
            "job-2 processing kiosk-7", "job-2 completed kiosk-7"), reports)
        // A job may be claimed more than once, so the jobs are compared after distinct, and every
        // claim must be granted to this device.
        assertTrue(queue.claims.all { it.granted && it.deviceId == "kiosk-7" })
        assertEquals(listOf("job-1", "job-2"), queue.claims.map { it.jobId }.distinct())
        // two copies of the first job and one of the second, each a PDF in PJL
        val jobs = synchronized(printer.jobs) { printer.jobs.toList() }
        // Two copies of job-1 plus one of job-2 give three printer jobs.
        assertEquals(3, jobs.size)
        jobs.forEach {
            assertTrue(it.pjl.contains("@PJL ENTER LANGUAGE=PDF"))
            // ISO-8859-1 maps each byte to one character, so the binary PDF decodes without error
            // and its header can be checked.
            assertTrue(String(it.pdf!!, Charsets.ISO_8859_1).startsWith("%PDF-"))
        }
        // each push print is in the device's print history with its result
        assertEquals("push", historyRow("job-1", "completed").printType)
        historyRow("job-2", "completed")
    }

    @Test
    fun imageWhoseHashDoesNotMatchIsNotPrintedAndReportedFailed() {
        queue.queue("job-3", photo(0x00FF00))

        // The hash sent is not the queued image's, so verification fails after the download.
        push("jobId" to "job-3", "imageUrl" to queue.imageUrl("job-3"), "imageHash" to "0".repeat(64))

        val failed = report("job-3", "failed")
        assertEquals("IMAGE_DOWNLOAD_FAILED", failed.errorCode)
        // The mismatch is reported under IMAGE_DOWNLOAD_FAILED, with the HTTP status of the fetch
        // and the image URL in the message.
        assertEquals("Image download failed: HTTP 200, URL: ${queue.imageUrl("job-3")}", failed.errorMessage)
        // A failed verification sends no processing report before the failure.
        assertEquals(listOf("failed"), queue.statusReports.map { it.status })
        assertTrue(printer.jobs.isEmpty())
        assertEquals("IMAGE_DOWNLOAD_FAILED", historyRow("job-3", "failed").errorCode)
    }

    @Test
    fun pushWithoutHashIsVerifiedByTheVerifyHashEndpoint() {
        queue.queue("job-4", photo(0x808080))

        // With no imageHash in the push, the service has to verify the image through the queue's
        // verify-hash endpoint.
        push("jobId" to "job-4", "imageUrl" to queue.imageUrl("job-4"))

        report("job-4", "completed")
        assertEquals(1, printer.jobs.size)
        historyRow("job-4", "completed")
    }

    @Test
    fun pushedPrinterIpIsPrintedToWhileTheSavedHardwarePrinterIsNotConnected() {
        // The saved printer type becomes a hardware printer with no connection here, so only the
        // pushed printer_ip can lead to a print.
        prefs.edit().putString("printer_type", "WOOSIM").commit()
        val job = queue.queue("job-5", photo(0xFFFF00))

        push("jobId" to "job-5", "imageUrl" to queue.imageUrl("job-5"), "imageHash" to job.imageHash,
            "printer_ip" to "127.0.0.1")

        report("job-5", "completed")
        assertEquals(1, printer.jobs.size)
    }

    @Test
    fun jobThatAnotherDeviceHasClaimedIsNotPrinted() {
        // The job is marked as already claimed by another device before the push arrives.
        val job = queue.queue("job-6", photo(0x00FFFF)).apply { status = "claimed"; claimedBy = "kiosk-9" }

        push("jobId" to "job-6", "imageUrl" to queue.imageUrl("job-6"), "imageHash" to job.imageHash)

        val notifications = shadowOf(context.getSystemService(android.app.NotificationManager::class.java))
        await("failure notice") {
            // A refused claim is surfaced only as a notification with this title, with no status
            // report and no print.
            notifications.allNotifications.firstOrNull { it.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) == "인쇄 실패" }
        }
        assertTrue(printer.jobs.isEmpty())
        assertTrue(queue.statusReports.isEmpty())
    }

    @Test
    fun newTokenReachesTheDeviceApi() {
        DeviceApiServer().use { api ->
            prefs.edit().putString("device_api_url", api.baseUrl).commit()
            // Registering first creates the device's record on the API, which the new token then
            // updates.
            runBlocking { DeviceRegistrationManager.registerDevice(context) }

            Robolectric.buildService(PrintMessagingService::class.java).create().get().onNewToken("token-42")

            // The token reaches the API asynchronously, so the record is polled until it carries
            // the new token.
            await("token") { api.devices["kiosk-7"]?.optString("fcmToken")?.takeIf { it == "token-42" } }
        }
    }
}
