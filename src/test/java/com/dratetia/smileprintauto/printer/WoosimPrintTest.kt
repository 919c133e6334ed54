/*
 * Prints photos to a Bluetooth printer under Robolectric: a bonded device is registered with the
 * shadow adapter, UnifiedPrinterManagerSingleton connects to it when it starts, and
 * BondedPrinterSink drains the bytes the app writes to the shadow socket so the tests can find the
 * raster image and check its bits. The top-level helpers for bonding, singleton reset and raster
 * search sit outside the test class, and BixolonPrintTest also calls resetPrinterSingletons. The
 * tests check that black pixels become set bits and white or transparent ones clear bits, that the
 * caller's bitmap is not recycled, and that no matching bonded device gives the error result.
 */
package com.dratetia.smileprintauto.printer

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Keeps what the app writes to the printer's Bluetooth socket. Robolectric hands out one socket for
 * every createRfcommSocketToServiceRecord call, so the socket taken here is the one the app uses.
 */
class BondedPrinterSink(device: BluetoothDevice) : Thread() {
    /**
     * The sink is the read end of whatever the app writes to this socket's output stream.
     */
    private val sink = Shadow.extract<ShadowBluetoothSocket>(
        device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    ).outputStreamSink
    private val bytes = ByteArrayOutputStream()
    @Volatile private var running = true

    /**
     * The thread starts as soon as the object is built, so callers only construct it and later
     * call received().
     */
    init { start() }

    override fun run() {
        val buf = ByteArray(8192)
        while (running) {
            // available() avoids a blocking read, so the loop can notice running turning false;
            // with nothing pending it sleeps 5 ms, and each read takes at most 8192 bytes.
            val n = sink.available()
            // bytes is locked because received() reads it from the test thread while this thread
            // writes.
            if (n > 0) synchronized(bytes) { bytes.write(buf, 0, sink.read(buf, 0, minOf(n, buf.size))) } else sleep(5)
        }
    }

    /**
     * Stops the loop, waits up to 2 seconds for the thread to end, and returns a copy of
     * everything captured so far.
     */
    fun received(): ByteArray { running = false; join(2000); return synchronized(bytes) { bytes.toByteArray() } }
}

/**
 * Grants the connect and scan permissions, enables the adapter and makes one device with the given
 * name the only bonded device; the tests rely on the default name being taken as a printer and on
 * another name not being.
 */
fun bondWoosimPrinter(context: Context, name: String = "WOOSIM WSP-i450"): BluetoothDevice {
    shadowOf(context as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    // Falls back to getDefaultAdapter when the manager's adapter is null.
    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter ?: BluetoothAdapter.getDefaultAdapter()
    shadowOf(adapter).setEnabled(true)
    val device = ShadowBluetoothDevice.newInstance("00:15:0E:12:34:56")
    shadowOf(device).setName(name)
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
    shadowOf(adapter).setBondedDevices(setOf(device))
    return device
}

/**
 * Each printer class holds its singleton in a field named instance; clearing them makes the next
 * getInstance build a manager that rereads preferences and devices.
 */
fun resetPrinterSingletons() {
    for ((cls, owner) in listOf(
        UnifiedPrinterManager::class.java to UnifiedPrinterManager::class.java,
        BluetoothPrinterManager::class.java to BluetoothPrinterManager::class.java,
        UnifiedPrinterManagerSingleton::class.java to UnifiedPrinterManagerSingleton::class.java
    )) {
        // For UnifiedPrinterManagerSingleton the field belongs to the object itself, so the object
        // is the receiver; for the other two the field is static and the receiver is null.
        cls.getDeclaredField("instance").apply { isAccessible = true }.set(if (owner == UnifiedPrinterManagerSingleton::class.java) UnifiedPrinterManagerSingleton else null, null)
    }
}

/** Finds the first GS v 0 raster image in the bytes: width in bytes, height, data offset. */
fun findRaster(bytes: ByteArray, from: Int = 0): Triple<Int, Int, Int>? {
    // Stopping 8 bytes short keeps the header reads at i + 4 to i + 7 in bounds.
    for (i in from until bytes.size - 8) {
        // Matches the bytes 1D 76 30 00: GS, 'v', '0' and a mode byte of 0.
        if (bytes[i] == 0x1D.toByte() && bytes[i + 1] == 0x76.toByte() && bytes[i + 2] == 0x30.toByte() && bytes[i + 3] == 0.toByte()) {
            // Width in bytes and height are little-endian 16-bit values: 0x64 then 0x00 gives 100
            // bytes, that is 800 dots.
            val w = (bytes[i + 4].toInt() and 0xFF) or ((bytes[i + 5].toInt() and 0xFF) shl 8)
            val h = (bytes[i + 6].toInt() and 0xFF) or ((bytes[i + 7].toInt() and 0xFF) shl 8)
            return Triple(w, h, i + 8)
        }
    }
    return null
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WoosimPrintTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun setUp() = resetPrinterSingletons()
    /**
     * Disconnecting first closes this test's connection before its singleton is dropped.
     */
    @After fun tearDown() { BluetoothPrinterManager.getInstance(context).disconnect(); resetPrinterSingletons() }

    /** Bonds a Woosim printer, chooses it and waits until the printer manager has connected. */
    private fun connectToBondedWoosim(): Pair<BondedPrinterSink, UnifiedPrinterManager> {
        val printer = bondWoosimPrinter(context)
        context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
            .putString("printer_type", "WOOSIM").putInt("printer_delay", 0).commit()
        // Built before the manager starts, so the socket is taken and being drained before the app
        // connects.
        val sink = BondedPrinterSink(printer)
        // The app connects to the first paired Woosim printer when the printer manager starts.
        val manager = UnifiedPrinterManagerSingleton.getInstance(context)
        // Polls up to 100 times at 50 ms, about 5 seconds; it returns even if not connected, and
        // the print result then shows the failure.
        repeat(100) { if (!manager.isConnected()) Thread.sleep(50) }
        return sink to manager
    }

    @Test
    fun photoPrintedWithWoosimReachesTheBondedPrinterAsRasterOfTheImage() = runBlocking {
        val (sink, manager) = connectToBondedWoosim()
        // Left half black, right half white.
        val photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 100) photo.setPixel(x, y, if (x < 100) Color.BLACK else Color.WHITE)

        val result = manager.print(photo, printDateTime = false)
        // received() is called after print returns, so the whole job has been written to the sink.
        val bytes = sink.received()

        assertTrue(result.message, result.success)
        assertEquals(0x1B.toByte(), bytes[0]); assertEquals(0x40.toByte(), bytes[1]) // ESC @ first
        val (widthBytes, height, offset) = findRaster(bytes)!!
        assertEquals(100, widthBytes) // 800 dots on 113 mm paper
        assertEquals(400, height) // 200x100 scaled to the 800-dot width
        // The middle row starts at offset + 200 * 100; its 100 bytes hold 800 dots, the black half
        // in bytes 0 to 49 and the white half in 50 to 99, and checking only the first 45 and the
        // last 45 leaves room for blur at the edge.
        val row = bytes.copyOfRange(offset + (height / 2) * widthBytes, offset + (height / 2 + 1) * widthBytes)
        assertTrue(row.take(45).all { it == 0xFF.toByte() })
        assertTrue(row.drop(55).all { it == 0.toByte() })
    }

    @Test
    fun photoAtPaperWidthPrintsItsTransparentHalfAsPaperAndStaysUsable() = runBlocking {
        val (sink, manager) = connectToBondedWoosim()
        // Already 800 dots wide and immutable, so scaling hands back the caller's own bitmap.
        // Left half black, right half transparent.
        val photo = Bitmap.createBitmap(IntArray(800 * 40) { if (it % 800 < 400) Color.BLACK else Color.TRANSPARENT },
            800, 40, Bitmap.Config.ARGB_8888)

        // Printing must not recycle a bitmap the scaler hands back unchanged, which assertFalse
        // checks below.
        val result = manager.print(photo, printDateTime = false)
        val bytes = sink.received()

        assertTrue(result.message, result.success)
        assertFalse(photo.isRecycled)
        val (widthBytes, height, offset) = findRaster(bytes)!!
        val row = bytes.copyOfRange(offset + (height / 2) * widthBytes, offset + (height / 2 + 1) * widthBytes)
        // The transparent right half must come out as clear bits, the same as white paper.
        assertTrue(row.take(45).all { it == 0xFF.toByte() })
        assertTrue(row.drop(55).all { it == 0.toByte() })
    }

    @Test
    fun noBondedPrinterReportsTheCodesError() = runBlocking {
        // Only a device with a non-matching name is bonded, so no printer is found.
        bondWoosimPrinter(context, name = "Headphones")
        context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit().putString("printer_type", "WOOSIM").commit()
        val result = UnifiedPrinterManagerSingleton.getInstance(context).print(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        // Compared by equality, so the flag and the exact message must both match.
        assertEquals(UnifiedPrinterManager.PrintResult(false, "페어링된 WOOSIM 프린터를 찾을 수 없습니다"), result)
    }
}
