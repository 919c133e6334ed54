/*
 * Runs IppServerService under Robolectric and talks to it as an IPP client over HTTP, checking
 * that printed documents reach a bonded Bluetooth printer as raster data and that job states are
 * reported. setUp resets the printer singletons, clears IppPrintEventLog, starts
 * IppStyleApiStandIn and bonds a simulated printer, then saves the printer type, a zero delay and
 * the style API URL. startServer connects the printer, starts a BondedPrinterSink that gathers the
 * bytes written to the printer's socket, and starts the service. Tests send IPP packets, wait on
 * the event log for each job to end, and decode the gathered rasters to see which half of each
 * printed photo was black.
 */
package com.dratetia.smileprintauto.ipp

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dratetia.smileprintauto.ipp.api.IppStyleApiClient
import com.dratetia.smileprintauto.ipp.api.IppStyleApiStandIn
import com.dratetia.smileprintauto.printer.BluetoothPrinterManager
import com.dratetia.smileprintauto.printer.UnifiedPrinterManager
import com.dratetia.smileprintauto.printer.UnifiedPrinterManagerSingleton
import com.hp.jipp.encoding.Attribute
import com.hp.jipp.encoding.AttributeGroup
import com.hp.jipp.encoding.IppInputStream
import com.hp.jipp.encoding.IppOutputStream
import com.hp.jipp.encoding.IppPacket
import com.hp.jipp.encoding.Tag
import com.hp.jipp.model.JobState
import com.hp.jipp.model.Operation
import com.hp.jipp.model.Status
import com.hp.jipp.model.Types
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/** Keeps what the app writes to the Woosim printer's current socket (Robolectric Bluetooth). */
private class BondedPrinterSink(private val context: Context) : Thread() {
    /**
     * Guarded by its own lock, because the sink thread writes it while received() reads it from
     * the test thread.
     */
    private val bytes = ByteArrayOutputStream()
    /**
     * Volatile so that the test thread's stop in received() is seen by the sink thread's loop.
     */
    @Volatile private var running = true

    /**
     * Asks the printer manager for its socket on every pass, so a reconnect's new socket is picked
     * up; the last non-null socket is kept while there is none.
     */
    override fun run() {
        val buf = ByteArray(8192)
        var current: BluetoothSocket? = null
        while (running) {
            BluetoothPrinterManager.getInstance(context).getBluetoothSocket()?.let { current = it }
            // The shadow socket's outputStreamSink yields the bytes the app wrote to the socket's
            // output stream.
            val out = current?.let { Shadow.extract<ShadowBluetoothSocket>(it).outputStreamSink }
            val n = out?.available() ?: 0
            // Reads at most one buffer of the available bytes; when nothing is waiting it sleeps 5
            // ms instead of spinning.
            if (n > 0) synchronized(bytes) { bytes.write(buf, 0, out!!.read(buf, 0, minOf(n, buf.size))) } else sleep(5)
        }
    }

    /**
     * Stops the loop and waits up to 2 s for the thread to end; after this call nothing more is
     * collected, so each sink is read once.
     */
    fun received(): ByteArray { running = false; join(2000); return synchronized(bytes) { bytes.toByteArray() } }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfRendererStandIn::class, ShadowPdfPageStandIn::class])
class IppServerServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use fetches the preferences from the current context.
     */
    private val prefs get() = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
    /**
     * The style API offers one style, with id toon.
     */
    private val api = IppStyleApiStandIn(linkedMapOf("toon" to "카툰"))
    private var service: ServiceController<IppServerService>? = null
    private var sink: BondedPrinterSink? = null
    /**
     * Each built packet takes the next request id, shared by all requests of a test.
     */
    private var requestId = 0

    @Before
    fun setUp() {
        // Printer singletons and the event log are cleared first, so nothing from an earlier test
        // in the same sandbox is reused.
        resetPrinterSingletons()
        IppPrintEventLog.clear()
        api.start()
        bondWoosimPrinter(context)
        // commit writes synchronously, so the printer type, delay and API URL are in place before
        // any printer manager is built.
        prefs.edit().putString("printer_type", "WOOSIM").putInt("printer_delay", 0)
            .putString("ipp_api_url", api.baseUrl).commit()
    }

    @After
    fun tearDown() {
        // The service stops before the sink, the printer disconnects, and the singletons are
        // cleared last, leaving the next test to build fresh ones.
        service?.destroy()
        sink?.received()
        BluetoothPrinterManager.getInstance(context).disconnect()
        resetPrinterSingletons()
        api.stop()
    }

    @Test
    fun jpegAndPdfFromAnIppClientArePrintedAndListedCompleted() {
        startServer()
        // Get-Printer-Attributes shows the printer's name and that both JPEG and PDF are accepted.
        val attrs = send("/ipp/print", request(Operation.getPrinterAttributes, "/ipp/print"))
        assertEquals(Status.successfulOk, attrs.status)
        assertEquals("SmilePrint", attrs.getValue(Tag.printerAttributes, Types.printerName)!!.value)
        assertTrue(attrs.getValues(Tag.printerAttributes, Types.documentFormatSupported)
            .containsAll(listOf("image/jpeg", "application/pdf")))

        val jpegJob = printJob("/ipp/print", "image/jpeg", jpeg(halves(leftBlack = true)))
        val pdfJob = printJob("/ipp/print", "application/pdf", pdf(jpeg(halves(leftBlack = false)), 200, 100))
        // Job ids start at 1 for a freshly started server and follow submission order.
        assertEquals(listOf(1, 2), listOf(jpegJob, pdfJob))
        waitForPrint(jpegJob); waitForPrint(pdfJob)

        // The printed rasters follow submission order: the JPEG with a black left half, then the
        // PDF with a white left half.
        assertEquals(listOf(true, false), printedImages().map { it.leftBlack })
        // Get-Jobs lists each job's id and state in its own job-attributes group.
        val jobs = send("/ipp/print", request(Operation.getJobs, "/ipp/print")).attributeGroups
            .filter { it.tag == Tag.jobAttributes }
            .map { it.getValue(Types.jobId) to it.getValue(Types.jobState) }
        assertEquals(setOf(1 to JobState.completed, 2 to JobState.completed), jobs.toSet())
    }

    @Test
    fun anUnsupportedFormatIsRefusedAndItsJobAborted() {
        startServer()
        // Validate-Job refuses the plain-text format up front.
        val validate = send("/ipp/print", request(Operation.validateJob, "/ipp/print", Types.documentFormat.of("text/plain")))
        assertEquals(Status.clientErrorDocumentFormatNotSupported, validate.status)

        // Print-Job still accepts the plain-text document, which printJob's status check confirms,
        // and the job then ends aborted with nothing printed.
        val job = printJob("/ipp/print", "text/plain", "hello".toByteArray())
        waitForPrint(job)
        val state = send("/ipp/print", request(Operation.getJobAttributes, "/ipp/print", Types.jobId.of(job)))
        assertEquals(JobState.aborted, state.getValue(Tag.jobAttributes, Types.jobState))
        assertTrue(printedImages().isEmpty())
    }

    @Test
    fun withAnApiKeyJobsGoThroughTheStyleApiAndItsAnswersArePrinted() {
        // The key is registered with the style API, and it and the enabled styles are saved before
        // the server starts, so the printer advertises the style.
        val key = IppStyleApiClient(context).registerKey("lobby", "admin@example.com").getOrThrow().api_key
        prefs.edit().putString("ipp_api_key", key)
            .putString("ipp_enabled_styles", """[{"id":"toon","name":"카툰"}]""").commit()
        startServer()
        val default = send("/ipp/print", request(Operation.getPrinterAttributes, "/ipp/print"))
        // The style is offered as a media value combining the style id and its display name.
        assertTrue(default.getValues(Tag.printerAttributes, Types.mediaSupported).map { it.toString() }.contains("style:toon:카툰"))

        // Sending to the style's own path selects that style, and the job's URI lives under that
        // path.
        val response = send("/ipp/print/toon", request(Operation.printJob, "/ipp/print/toon", Types.documentFormat.of("image/jpeg")),
            jpeg(halves(leftBlack = true)))
        val job = response.getValue(Tag.jobAttributes, Types.jobId)!!
        assertTrue(response.getValue(Tag.jobAttributes, Types.jobUri).toString().endsWith("/ipp/print/toon/job/$job"))
        // On the default printer the advertised style media picks the style; without it the key
        // sends the document to the API's original print.
        val styled = IppPacket(Operation.printJob, ++requestId, request(Operation.printJob, "/ipp/print",
            Types.documentFormat.of("image/jpeg")).attributeGroups[0],
            AttributeGroup.groupOf(Tag.jobAttributes, Types.media.of("style:toon:카툰")))
        // The packet carries the style media in a job-attributes group beside the operation
        // attributes.
        val mediaJob = send("/ipp/print", styled, jpeg(halves(leftBlack = true))).getValue(Tag.jobAttributes, Types.jobId)!!
        val originalJob = printJob("/ipp/print", "image/jpeg", jpeg(halves(leftBlack = true)))
        // The styled jobs go through the API before printing, so they get a longer wait.
        waitForPrint(job, timeoutMs = 60000); waitForPrint(mediaJob, timeoutMs = 60000); waitForPrint(originalJob)

        // sortedBy puts non-null style ids first, since false sorts before true, leaving the
        // original job last.
        assertEquals(listOf("toon" to "completed", "toon" to "completed", null to "completed"),
            api.jobs.values.map { it.styleId to it.status }.sortedBy { it.first == null })
        // the API's negatives of the two styled jobs, and the original
        assertEquals(listOf(false, false, true), printedImages().map { it.leftBlack }.sorted())
    }

    @Test
    fun bootStartsTheServerOnlyWhenItWasSwitchedOn() {
        val app = context as Application
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper delivers the broadcast to its receiver before the started
        // services are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)

        prefs.edit().putBoolean("ipp_server_enabled", true).commit()
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(IppServerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    private fun bondWoosimPrinter(context: Context) {
        // Permissions, an enabled adapter and one bonded device with a printer name are what the
        // printer manager needs to find and connect to the printer.
        shadowOf(context as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // Falls back to the default adapter when the BluetoothManager returns none.
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter ?: BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = ShadowBluetoothDevice.newInstance("00:15:0E:12:34:56")
        shadowOf(device).setName("WOOSIM WSP-i450")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    /** The printer singletons live across tests in one sandbox: each test starts without them. */
    private fun resetPrinterSingletons() {
        // Reflection sets each private instance field to null so the next getInstance builds a new
        // manager.
        UnifiedPrinterManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        BluetoothPrinterManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        UnifiedPrinterManagerSingleton::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(UnifiedPrinterManagerSingleton, null)
    }

    /** The first GS v 0 raster image from [from]: width in bytes, height, data offset. */
    private fun findRaster(bytes: ByteArray, from: Int): Triple<Int, Int, Int>? {
        // The scan stops 8 bytes before the end so the whole header can be read; the four bytes
        // matched are GS v 0 followed by mode 0.
        for (i in from until bytes.size - 8) {
            if (bytes[i] == 0x1D.toByte() && bytes[i + 1] == 0x76.toByte() && bytes[i + 2] == 0x30.toByte() && bytes[i + 3] == 0.toByte()) {
                // Width in bytes and height in dots are little-endian 16-bit values, so bytes
                // 0x30, 0x00 give 48 bytes, that is 384 dots.
                val w = (bytes[i + 4].toInt() and 0xFF) or ((bytes[i + 5].toInt() and 0xFF) shl 8)
                val h = (bytes[i + 6].toInt() and 0xFF) or ((bytes[i + 7].toInt() and 0xFF) shl 8)
                return Triple(w, h, i + 8)
            }
        }
        return null
    }

    /** Connects the printer as the app's start does, then starts the server as the admin switch does. */
    private fun startServer() {
        // Getting the singleton starts the printer connection, as at app start, and the wait lasts
        // until it reports connected.
        val printer = UnifiedPrinterManagerSingleton.getInstance(context)
        waitFor(30000) { printer.isConnected() }
        // The sink starts after connecting, so the socket it watches already exists.
        sink = BondedPrinterSink(context).apply { start() }
        // Under Robolectric this only records the start intent; the service is built from that
        // intent and driven through create and startCommand.
        IppServerService.start(context)
        val intent = shadowOf(context as Application).nextStartedService
        assertEquals(IppServerService::class.java.name, intent.component!!.className)
        service = Robolectric.buildService(IppServerService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * IPP puts attributes-charset and attributes-natural-language first in the operation group,
     * followed by printer-uri and any extra attributes.
     */
    private fun request(op: Operation, path: String, vararg extra: Attribute<*>) = IppPacket(op, ++requestId,
        AttributeGroup.groupOf(Tag.operationAttributes, Types.attributesCharset.of("utf-8"),
            Types.attributesNaturalLanguage.of("en"), Types.printerUri.of(URI("ipp://127.0.0.1:8631$path")), *extra))

    private fun printJob(path: String, format: String, document: ByteArray): Int {
        // Fails the test unless the job was accepted, then returns the id the server assigned.
        val response = send(path, request(Operation.printJob, path, Types.documentFormat.of(format)), document)
        assertEquals(Status.successfulOk, response.status)
        return response.getValue(Tag.jobAttributes, Types.jobId)!!
    }

    /** An IPP client: the packet and the document over HTTP POST, as application/ipp. */
    private fun send(path: String, packet: IppPacket, document: ByteArray = ByteArray(0)): IppPacket {
        // IPP over HTTP sends the encoded packet followed directly by the document bytes in one
        // POST body.
        val body = ByteArrayOutputStream().also { IppOutputStream(it).write(packet) }.toByteArray() + document
        val conn = URL("http://127.0.0.1:8631$path").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/ipp")
        conn.outputStream.use { it.write(body) }
        // The response packet is decoded from the HTTP body; an HTTP error status makes
        // inputStream throw.
        return conn.inputStream.use { IppInputStream(it).readPacket() }
    }

    /**
     * Completion and failure both end the wait; each test then checks the outcome itself.
     */
    private fun waitForPrint(jobId: Int, timeoutMs: Long = 30000) = waitFor(timeoutMs) {
        IppPrintEventLog.getEventsForJob(jobId).any { it.type == PrintEventType.COMPLETED || it.type == PrintEventType.FAILED }
    }

    private fun waitFor(timeoutMs: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // On timeout the message carries the whole event log; each poll idles the main looper
            // so main-thread work the service posted can run.
            check(System.currentTimeMillis() < end) { "timed out; events: ${IppPrintEventLog.events.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private data class Printed(val leftBlack: Boolean)

    /** The photo rasters (GS v 0) the printer received, each read by its middle row. */
    private fun printedImages(): List<Printed> {
        val bytes = sink!!.received()
        sink = null
        val images = mutableListOf<Printed>()
        var from = 0
        while (true) {
            // The next search starts right after this raster's width x height data bytes.
            val (widthBytes, height, offset) = findRaster(bytes, from) ?: break
            from = offset + widthBytes * height
            if (height < 300) continue // a header or footer strip, not the photo
            // The middle row of the raster, widthBytes long.
            val row = bytes.copyOfRange(offset + (height / 2) * widthBytes, offset + (height / 2 + 1) * widthBytes)
            // A set bit prints a black dot, so 0xFF is eight black dots; only the outer 45 percent
            // on each side is checked, so with 48-byte rows bytes 0 to 20 and 26 onward count and
            // the seam is skipped.
            val leftBlack = row.take(widthBytes * 45 / 100).all { it == 0xFF.toByte() } && row.drop(widthBytes * 55 / 100).all { it == 0.toByte() }
            val leftWhite = row.take(widthBytes * 45 / 100).all { it == 0.toByte() } && row.drop(widthBytes * 55 / 100).all { it == 0xFF.toByte() }
            // Any raster tall enough to be the photo must be one of the two half patterns.
            assertTrue("raster is neither half pattern", leftBlack || leftWhite)
            images.add(Printed(leftBlack))
        }
        return images
    }

    /**
     * A 200x100 photo whose left half is black when leftBlack is true and white otherwise.
     */
    private fun halves(leftBlack: Boolean): Bitmap {
        val photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 100) {
            photo.setPixel(x, y, if ((x < 100) == leftBlack) Color.BLACK else Color.WHITE)
        }
        return photo
    }

    private fun jpeg(bitmap: Bitmap) = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()

    /** A one-page PDF showing the JPEG over a width x height point page. */
    private fun pdf(jpeg: ByteArray, width: Int, height: Int): ByteArray {
        // A minimal PDF without a cross-reference table: the content stream stretches the image
        // over the whole page.
        val content = "q $width 0 0 $height 0 0 cm /Im0 Do Q"
        val out = ByteArrayOutputStream()
        out.write(("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n" +
            "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n" +
            "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] " +
            "/Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >> endobj\n" +
            "4 0 obj << /Type /XObject /Subtype /Image /Width $width /Height $height /ColorSpace /DeviceRGB " +
            "/BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>\nstream\n").toByteArray())
        out.write(jpeg)
        out.write(("\nendstream endobj\n5 0 obj << /Length ${content.length} >>\nstream\n$content\nendstream endobj\n" +
            "trailer << /Root 1 0 R >>\n%%EOF\n").toByteArray())
        return out.toByteArray()
    }
}
