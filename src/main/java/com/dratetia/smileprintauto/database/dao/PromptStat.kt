package com.dratetia.smileprintauto.database.dao

import com.dratetia.smileprintauto.database.entity.PromptType

/**
 * 프롬프트 통계 정보
 */
data class PromptStat(
    val promptType: PromptType,
    val total: Int,
    val active: Int
)
