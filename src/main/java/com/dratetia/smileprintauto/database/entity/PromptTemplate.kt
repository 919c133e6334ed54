package com.dratetia.smileprintauto.database.entity

/**
 * Prompt template entity
 */
data class PromptTemplate(
    val promptId: Long = 0,
    val deviceId: String,
    val promptType: PromptType,
    val promptName: String,
    val version: String,
    val content: String,                      // 프롬프트 내용
    val isActive: Boolean = true,
    val usageCount: Int = 0,
    val successCount: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
