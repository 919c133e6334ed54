package com.dratetia.smileprintauto.database.repository

/**
 * Frame-analysis cache figures that VideoAnalysisRepository.getCacheStats reports: how many analyses
 * exist, how many of them hold a MoveNet result that a frame with the same hash can reuse, and the
 * share of the two.
 */
data class CacheStats(
    val totalAnalyses: Int,
    val cachedAnalyses: Int,
    val cacheHitRate: Float
)
