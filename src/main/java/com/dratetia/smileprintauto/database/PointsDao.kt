/*
 * Room DAO for a points ledger: one balance row per user in user_points, and a history of
 * point_transactions rows. Reads come either as one-shot suspend calls or as Flows that emit again
 * whenever the table changes. Every userId parameter defaults to UserPointsEntity.DEFAULT_USER_ID,
 * so single-user callers can leave it out. Balance and history are written by separate calls, so
 * the caller must keep the two consistent. getTotalByType returns null rather than 0 when no rows
 * match, because SQL SUM over no rows is NULL.
 */
package com.dratetia.smileprintauto.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import java.util.Date
import kotlinx.coroutines.flow.Flow

@Dao
interface PointsDao {
    
    // 사용자 포인트 관련
    @Query("SELECT * FROM user_points WHERE userId = :userId")
    suspend fun getUserPoints(userId: String = UserPointsEntity.DEFAULT_USER_ID): UserPointsEntity?
    
    @Query("SELECT * FROM user_points WHERE userId = :userId")
    fun getUserPointsFlow(userId: String = UserPointsEntity.DEFAULT_USER_ID): Flow<UserPointsEntity?>
    
    /**
     * Room's default insert conflict strategy is ABORT, so inserting a second row for an existing
     * userId throws.
     */
    @Insert
    suspend fun insertUserPoints(userPoints: UserPointsEntity)
    
    /**
     * The row is matched by its userId primary key. If no row exists yet, nothing is written.
     */
    @Update
    suspend fun updateUserPoints(userPoints: UserPointsEntity)
    
    // 트랜잭션 관련
    @Insert
    suspend fun insertTransaction(transaction: PointTransactionEntity): Long
    
    /**
     * Rows are returned newest first, at most limit of them, with a default of 100.
     */
    @Query("SELECT * FROM point_transactions WHERE userId = :userId ORDER BY createdAt DESC LIMIT :limit")
    suspend fun getTransactions(userId: String = UserPointsEntity.DEFAULT_USER_ID, limit: Int = 100): List<PointTransactionEntity>
    
    @Query("SELECT * FROM point_transactions WHERE userId = :userId ORDER BY createdAt DESC LIMIT :limit")
    fun getTransactionsFlow(userId: String = UserPointsEntity.DEFAULT_USER_ID, limit: Int = 100): Flow<List<PointTransactionEntity>>
    
    /**
     * BETWEEN includes both ends, so transactions stamped exactly at startDate or endDate are
     * returned.
     */
    @Query("SELECT * FROM point_transactions WHERE userId = :userId AND createdAt BETWEEN :startDate AND :endDate ORDER BY createdAt DESC")
    suspend fun getTransactionsByDateRange(userId: String = UserPointsEntity.DEFAULT_USER_ID, startDate: Date, endDate: Date): List<PointTransactionEntity>
    
    // 통계
    @Query("SELECT SUM(amount) FROM point_transactions WHERE userId = :userId AND transactionType = :type")
    suspend fun getTotalByType(userId: String = UserPointsEntity.DEFAULT_USER_ID, type: String): Int?
    
    @Query("SELECT * FROM point_transactions WHERE userId = :userId AND relatedId = :relatedId LIMIT 1")
    suspend fun getTransactionByRelatedId(userId: String = UserPointsEntity.DEFAULT_USER_ID, relatedId: String): PointTransactionEntity?
    
    // 데이터 관리
    @Query("DELETE FROM point_transactions")
    suspend fun clearTransactions()
    
    /**
     * Deletes the balance rows of every user, not only the default one. Afterwards getUserPoints
     * returns null until a row is inserted again.
     */
    @Query("DELETE FROM user_points")
    suspend fun clearUserPoints()
}
