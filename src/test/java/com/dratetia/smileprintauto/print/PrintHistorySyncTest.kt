/*
 * Exercises the print history path under Robolectric: PrintHistoryManager stores prints in
 * DevicePrintDatabase and enqueues the unique work device_print_sync, and PrintSyncWorker sends
 * pending rows to the PrintSyncServer stub and marks them synced. Each test clears the database
 * singleton, installs a test WorkManager with a synchronous executor and points the print_sync_url
 * preference at a fresh server, so setUp must run before any manager or worker is built. The tests
 * cover a full sync, a sync that fails with the server closed, and the purge of rows synced more
 * than thirty days ago.
 */
package com.dratetia.smileprintauto.print

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.dratetia.smileprintauto.database.DevicePrintDatabase
import com.dratetia.smileprintauto.database.DevicePrintEntity
import com.dratetia.smileprintauto.stubs.PrintSyncServer
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrintHistorySyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: PrintSyncServer
    /**
     * A getter rather than a stored value, so each use calls getInstance and reaches the database
     * created after setUp cleared INSTANCE.
     */
    private val dao get() = DevicePrintDatabase.getInstance(context).devicePrintDao()

    @Before
    fun setUp() {
        // The database singleton outlives a Robolectric test; each test starts from a fresh one.
        DevicePrintDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // With a SynchronousExecutor, work that WorkManager starts runs on the calling thread
        // instead of a background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        server = PrintSyncServer()
        // Stored before any print is saved, so every sync in the test goes to this test's server.
        setSyncUrl(server.url)
    }

    @After
    fun tearDown() {
        server.close()
        DevicePrintDatabase.getInstance(context).close()
    }

    /**
     * commit() writes synchronously, so the value is in place before the next line runs.
     */
    private fun setSyncUrl(url: String) =
        context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit().putString("print_sync_url", url).commit()

    /**
     * Saves two direct prints and one push print; the saves report through callbacks, so the latch
     * of 3 blocks until every onComplete has fired, and each callback first asserts success. A
     * save that never calls back fails the test after 10 seconds.
     */
    private fun recordPrints(history: PrintHistoryManager) {
        val saved = CountDownLatch(3)
        val ok = { success: Boolean -> assertTrue(success); saved.countDown() }
        history.saveDirectPrint("/photos/a.jpg", DevicePrintEntity.SOURCE_CAMERA, "woosim", onComplete = ok)
        history.saveDirectPrint("/photos/b.jpg", DevicePrintEntity.SOURCE_GALLERY, "woosim", onComplete = ok)
        history.savePushPrint("job-7", "msg-7", "/push/job-7.png", "system_printer", onComplete = ok)
        assertTrue(saved.await(10, TimeUnit.SECONDS))
    }

    /**
     * Builds the worker directly and awaits doWork, skipping WorkManager's scheduling and
     * constraints, so the result can be compared with success() or retry().
     */
    private fun runWorker(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<PrintSyncWorker>(context).build().doWork() }

    @Test
    fun threePrintsAreRecordedAndTheScheduledWorkSyncsThemToTheServer() {
        val history = PrintHistoryManager(context)
        recordPrints(history)
        // Marking the push job completed is what makes completedPush equal 1 in the stats below.
        runBlocking { history.updatePushPrintStatusByJobId("job-7", DevicePrintEntity.STATUS_COMPLETED) }

        // All three saved rows are still pending before any sync runs.
        val rows = runBlocking { dao.getPendingSyncPrints(50) }
        assertEquals(3, rows.size)
        val stats = runBlocking { history.getPrintStats() }
        assertEquals(2, stats.totalDirect)
        assertEquals(1, stats.completedPush)

        // PrintHistoryManager scheduled the unique sync work; WorkManager runs it once the network
        // constraint is met.
        val workManager = WorkManager.getInstance(context)
        // single() also asserts that exactly one enqueued run of the unique work exists; it stays
        // ENQUEUED until its constraints are marked met on the next line.
        val work = workManager.getWorkInfosForUniqueWork("device_print_sync").get().single { it.state == WorkInfo.State.ENQUEUED }
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        // Polls every 50 ms for up to 30 seconds; if the deadline passes, the assertion below
        // reports the state the work was left in.
        val deadline = System.currentTimeMillis() + 30_000
        while (!workManager.getWorkInfoById(work.id).get()!!.state.isFinished && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(work.id).get()!!.state)

        // One batch carries all three rows, and the server keys them by printId, so the set
        // comparison shows that every pending row arrived.
        assertEquals(1, server.batches.size)
        assertEquals(rows.map { it.printId }.toSet(), server.prints.keys)
        assertEquals("job-7", server.prints.values.single { it.getString("printType") == "push" }.getString("jobId"))
        val synced = runBlocking { dao.getPrintsByType(DevicePrintEntity.TYPE_DIRECT) + dao.getPrintsByType(DevicePrintEntity.TYPE_PUSH) }
        assertTrue(synced.all { it.syncStatus == "synced" && it.syncedAt != null })
        assertEquals(0, runBlocking { dao.getPendingCount() })
    }

    @Test
    fun withTheServerDownRowsStayPendingAndTheWorkerRetries() {
        recordPrints(PrintHistoryManager(context))
        // With the server closed, the worker's upload cannot reach it.
        server.close()

        // A failed upload must return retry() and leave all 3 rows pending.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        assertEquals(3, runBlocking { dao.getPendingCount() })
    }

    @Test
    fun rowsSyncedMoreThanThirtyDaysAgoArePurgedAfterASync() {
        // One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
        val day = 24L * 60 * 60 * 1000
        fun row(id: String, syncStatus: String, syncedAt: Date?) = DevicePrintEntity(
            printId = id, deviceId = "d", printType = "direct", printSource = "camera", imagePath = "/p/$id.jpg",
            syncStatus = syncStatus, syncedAt = syncedAt, printedAt = Date()
        )
        runBlocking {
            // The rows straddle the thirty-day cut: old was synced 31 days ago, recent 29 days
            // ago, and new is still pending.
            dao.insertPrint(row("old", "synced", Date(System.currentTimeMillis() - 31 * day)))
            dao.insertPrint(row("recent", "synced", Date(System.currentTimeMillis() - 29 * day)))
            dao.insertPrint(row("new", "pending", null))
        }

        // After one run only the pending row was sent, old was deleted, and recent stays because
        // it is under thirty days.
        assertEquals(ListenableWorker.Result.success(), runWorker())

        assertEquals(setOf("new"), server.prints.keys)
        val left = runBlocking { dao.getPrintsByType("direct") }.map { it.printId }.toSet()
        assertEquals(setOf("recent", "new"), left)
    }
}
