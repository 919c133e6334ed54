/*
 * Keeps a per-user point balance and a history of every change to it, all through one PointsDao.
 * Each method that changes the balance first reads it through getUserPoints, then writes the
 * updated balance row, then inserts a transaction row holding the signed amount and the balances
 * before and after. Failures are returned as a Result rather than thrown. Balances and history can
 * be read once or observed as Flows.
 */
package com.dratetia.smileprintauto.repository

import android.content.Context
import android.util.Log
import com.dratetia.smileprintauto.database.PointTransactionEntity
import com.dratetia.smileprintauto.database.PointsDao
import com.dratetia.smileprintauto.database.PointsDatabase
import com.dratetia.smileprintauto.database.UserPointsEntity
import java.util.Date
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PointsRepository(context: Context) {

    private val dao: PointsDao = PointsDatabase.getInstance(context).pointsDao()

    /**
     * Returns the stored row, or creates one on the first call for a userId. The new row has 10000
     * points and both dates set to now, and an "initial" transaction from 0 to 10000 is logged
     * with it. Every other method reads through here, so each can rely on a row existing.
     */
    suspend fun getUserPoints(userId: String = "default_user"): UserPointsEntity {
        return dao.getUserPoints(userId) ?: run {
            val newUser = UserPointsEntity(userId, 10000, Date(), Date())
            dao.insertUserPoints(newUser)
            dao.insertTransaction(
                PointTransactionEntity(
                    userId = userId,
                    amount = 10000,
                    transactionType = "initial",
                    description = "초기 포인트 지급",
                    beforeBalance = 0,
                    afterBalance = 10000
                )
            )
            Log.d(TAG, "New user created with 10000 points")
            newUser
        }
    }

    /**
     * Unlike getUserPoints, a missing row is not inserted here. The flow emits a 10000-point
     * entity built with the entity's other defaults, so observers see the same starting balance
     * before anything is written.
     */
    fun getUserPointsFlow(userId: String = "default_user"): Flow<UserPointsEntity> {
        return dao.getUserPointsFlow(userId).map { it ?: UserPointsEntity(userId = userId, points = 10000) }
    }

    /**
     * This check can create the user row as a side effect, through getUserPoints. With 10000
     * points, a requirement of 10000 gives true and 10001 gives false.
     */
    suspend fun hasEnoughPoints(requiredPoints: Int, userId: String = "default_user"): Boolean {
        val userPoints = getUserPoints(userId)
        return userPoints.points >= requiredPoints
    }

    /**
     * When the balance is short, returns an InsufficientPointsException failure and writes
     * nothing. Otherwise it stores the balance minus the amount and logs a "use" transaction with
     * a negative amount. For example, a balance of 10000 and an amount of 300 give a row with
     * amount -300, before 10000 and after 9700.
     */
    suspend fun usePoints(
        amount: Int,
        description: String,
        relatedId: String? = null,
        userId: String = "default_user"
    ): Result<UserPointsEntity> {
        return try {
            val currentPoints = getUserPoints(userId)

            if (currentPoints.points < amount) {
                Log.w(TAG, "Insufficient points: required=$amount, available=${currentPoints.points}")
                return Result.failure(InsufficientPointsException("포인트가 부족합니다. (필요: $amount, 보유: ${currentPoints.points})"))
            }

            val balanceBefore = currentPoints.points
            val newBalance = balanceBefore - amount

            // copy keeps every other field of the entity, such as its creation date, and changes
            // only the balance and the update time.
            val updatedPoints = currentPoints.copy(
                points = newBalance,
                lastUpdatedAt = Date()
            )

            dao.updateUserPoints(updatedPoints)
            dao.insertTransaction(
                PointTransactionEntity(
                    userId = userId,
                    amount = -amount,
                    transactionType = "use",
                    description = description,
                    relatedId = relatedId,
                    beforeBalance = balanceBefore,
                    afterBalance = newBalance
                )
            )

            Log.d(TAG, "Points used: $amount, remaining: $newBalance")
            Result.success(updatedPoints)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to use points", e)
            Result.failure(e)
        }
    }

    /**
     * Adds the amount without any balance check. The history row stores the positive amount with
     * type "charge". For example, 9700 plus 500 is stored as 10200.
     */
    suspend fun chargePoints(
        amount: Int,
        description: String = "포인트 충전",
        relatedId: String? = null,
        userId: String = "default_user"
    ): Result<UserPointsEntity> {
        return try {
            val currentPoints = getUserPoints(userId)

            val balanceBefore = currentPoints.points
            val newBalance = balanceBefore + amount

            val updatedPoints = currentPoints.copy(
                points = newBalance,
                lastUpdatedAt = Date()
            )

            dao.updateUserPoints(updatedPoints)
            dao.insertTransaction(
                PointTransactionEntity(
                    userId = userId,
                    amount = amount,
                    transactionType = "charge",
                    description = description,
                    relatedId = relatedId,
                    beforeBalance = balanceBefore,
                    afterBalance = newBalance
                )
            )

            Log.d(TAG, "Points charged: $amount, total: $newBalance")
            Result.success(updatedPoints)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to charge points", e)
            Result.failure(e)
        }
    }

    /**
     * Same arithmetic and write order as chargePoints. Only the "refund" type and the default
     * description differ, so the history can tell a refund from a charge.
     */
    suspend fun refundPoints(
        amount: Int,
        description: String = "포인트 환불",
        relatedId: String? = null,
        userId: String = "default_user"
    ): Result<UserPointsEntity> {
        return try {
            val currentPoints = getUserPoints(userId)

            val balanceBefore = currentPoints.points
            val newBalance = balanceBefore + amount

            val updatedPoints = currentPoints.copy(
                points = newBalance,
                lastUpdatedAt = Date()
            )

            dao.updateUserPoints(updatedPoints)
            dao.insertTransaction(
                PointTransactionEntity(
                    userId = userId,
                    amount = amount,
                    transactionType = "refund",
                    description = description,
                    relatedId = relatedId,
                    beforeBalance = balanceBefore,
                    afterBalance = newBalance
                )
            )

            Log.d(TAG, "Points refunded: $amount, total: $newBalance")
            Result.success(updatedPoints)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to refund points", e)
            Result.failure(e)
        }
    }

    /**
     * Sets the balance to newPoints outright instead of adding to it. The transaction amount is
     * the signed difference: a balance of 9700 and newPoints of 5000 give amount -4700, before
     * 9700 and after 5000. No relatedId is recorded for adjustments.
     */
    suspend fun adjustPoints(
        newPoints: Int,
        description: String = "관리자 포인트 조정",
        userId: String = "default_user"
    ): Result<UserPointsEntity> {
        return try {
            val currentPoints = getUserPoints(userId)

            val balanceBefore = currentPoints.points
            val difference = newPoints - balanceBefore
            val newBalance = newPoints

            val updatedPoints = currentPoints.copy(
                points = newBalance,
                lastUpdatedAt = Date()
            )

            dao.updateUserPoints(updatedPoints)
            dao.insertTransaction(
                PointTransactionEntity(
                    userId = userId,
                    amount = difference,
                    transactionType = "admin_adjust",
                    description = description,
                    beforeBalance = balanceBefore,
                    afterBalance = newBalance
                )
            )

            Log.d(TAG, "Points adjusted: $balanceBefore → $newBalance")
            Result.success(updatedPoints)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to adjust points", e)
            Result.failure(e)
        }
    }

    /**
     * Returns at most limit rows for this user; their order is set by the DAO query.
     */
    suspend fun getTransactions(userId: String = "default_user", limit: Int = 100): List<PointTransactionEntity> {
        return dao.getTransactions(userId, limit)
    }

    fun getTransactionsFlow(userId: String = "default_user", limit: Int = 100): Flow<List<PointTransactionEntity>> {
        return dao.getTransactionsFlow(userId, limit)
    }

    /**
     * True when any transaction of this user carries this relatedId, whatever its type. Within
     * this class, only usePoints, chargePoints and refundPoints set relatedId.
     */
    suspend fun hasTransactionForRelatedId(relatedId: String, userId: String = "default_user"): Boolean {
        return dao.getTransactionByRelatedId(userId, relatedId) != null
    }

    companion object {
        private const val TAG = "PointsRepository"
        private const val MIN_POINTS_FOR_ANALYSIS = 100
    }
}
