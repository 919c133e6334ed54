package com.dratetia.smileprintauto.database.entity

/**
 * Analysis status
 */
enum class AnalysisStatus {
    /**
     * Declaration order sets each ordinal, so reordering shifts every constant's ordinal value.
     */
    PENDING,        // Waiting for analysis
    ANALYZING,      // Currently analyzing
    COMPLETED,      // Analysis completed
    FAILED          // Analysis failed
}
