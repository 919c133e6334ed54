/*
 * Checks PointsRepository's spending rule against a fresh points database. A use that fits lowers
 * the balance and writes a ledger row. A use larger than the balance fails with
 * InsufficientPointsException and leaves both the balance and the ledger as they were.
 */
package com.dratetia.smileprintauto.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dratetia.smileprintauto.database.PointTransactionEntity
import com.dratetia.smileprintauto.database.PointsDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PointsRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // The database singleton outlives a Robolectric test; each test starts from a fresh one.
        PointsDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Closes the instance this test opened. setUp's reset then makes the next getInstance build a
     * new one.
     */
    @After
    fun tearDown() = PointsDatabase.getInstance(context).close()

    @Test
    fun usePointsTakesFromTheBalanceAndRefusesWhenShort() = runBlocking {
        val points = PointsRepository(context)

        // The starting balance of 10000 minus 200 gives 9800.
        val used = points.usePoints(200, "보정 이미지 2장", relatedId = "analysis-1")
        assertEquals(9800, used.getOrThrow().points)

        // 9801 is one more than the 9800 left, so it is the smallest amount that must be refused.
        val refused = points.usePoints(9801, "보정 이미지")
        assertTrue(refused.exceptionOrNull() is InsufficientPointsException)
        assertEquals(9800, points.getUserPoints().points)

        val ledger = points.getTransactions()
        // The ledger is newest first. The refused use added no row, so only the use and the
        // initial grant remain.
        assertEquals(listOf(PointTransactionEntity.TYPE_USE, PointTransactionEntity.TYPE_INITIAL), ledger.map { it.transactionType })
        assertEquals(-200, ledger[0].amount)
        assertEquals(10000, ledger[0].beforeBalance)
        assertTrue(points.hasTransactionForRelatedId("analysis-1"))
    }
}
