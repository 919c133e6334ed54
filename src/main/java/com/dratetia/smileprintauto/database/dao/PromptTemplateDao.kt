/*
 * Manages prompt_templates rows, which are grouped by promptType and can be marked active.
 * getActivePrompt reads the active row of a type. At most one active row per type is kept only
 * when deactivateAllOfType for that type is called before setActive(promptId, true). The usage and
 * success counters are raised inside SQL, and getPromptStats summarizes the counts per type.
 */
package com.dratetia.smileprintauto.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.dratetia.smileprintauto.database.entity.PromptTemplate
import com.dratetia.smileprintauto.database.entity.PromptType
import kotlinx.coroutines.flow.Flow

/**
 * 프롬프트 템플릿 데이터 액세스 객체
 */
@Dao
interface PromptTemplateDao {

    @Query("SELECT * FROM prompt_templates WHERE promptType = :promptType ORDER BY createdAt DESC")
    fun getPromptsByType(promptType: PromptType): Flow<List<PromptTemplate>>

    /**
     * There is no ORDER BY, so if several rows of the type are active, which one comes back is not
     * defined. Returns null when none is active.
     */
    @Query("SELECT * FROM prompt_templates WHERE promptType = :promptType AND isActive = 1 LIMIT 1")
    suspend fun getActivePrompt(promptType: PromptType): PromptTemplate?

    @Query("SELECT * FROM prompt_templates WHERE deviceId = :deviceId ORDER BY createdAt DESC")
    fun getPromptsByDevice(deviceId: String): Flow<List<PromptTemplate>>

    @Query("SELECT * FROM prompt_templates WHERE promptId = :promptId")
    suspend fun getById(promptId: Long): PromptTemplate?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(prompt: PromptTemplate): Long

    @Update
    suspend fun update(prompt: PromptTemplate)

    @Delete
    suspend fun delete(prompt: PromptTemplate)

    // 프롬프트 활성 상태 변경
    @Query("UPDATE prompt_templates SET isActive = :isActive, updatedAt = :timestamp WHERE promptId = :promptId")
    suspend fun setActive(promptId: Long, isActive: Boolean, timestamp: Long = System.currentTimeMillis())

    // 같은 타입의 모든 프롬프트 비활성화
    @Query("UPDATE prompt_templates SET isActive = 0, updatedAt = :timestamp WHERE promptType = :promptType")
    suspend fun deactivateAllOfType(promptType: PromptType, timestamp: Long = System.currentTimeMillis())

    // 사용 통계 업데이트
    @Query("UPDATE prompt_templates SET usageCount = usageCount + 1, updatedAt = :timestamp WHERE promptId = :promptId")
    suspend fun incrementUsageCount(promptId: Long, timestamp: Long = System.currentTimeMillis())

    /**
     * The counter is raised by a single UPDATE rather than a read-modify-write, so concurrent
     * calls do not lose counts. An unknown promptId updates nothing.
     */
    @Query("UPDATE prompt_templates SET successCount = successCount + 1, updatedAt = :timestamp WHERE promptId = :promptId")
    suspend fun incrementSuccessCount(promptId: Long, timestamp: Long = System.currentTimeMillis())

    // 통계 집계
    @Query("""
        SELECT
            promptType,
            COUNT(*) as total,
            SUM(CASE WHEN isActive = 1 THEN 1 ELSE 0 END) as active
        FROM prompt_templates
        GROUP BY promptType
    """)
    /**
     * The column aliases total and active map onto PromptStat by name. For example, three
     * templates of one type with one active give total 3 and active 1. Types with no rows do not
     * appear in the list.
     */
    suspend fun getPromptStats(): List<PromptStat>
}
