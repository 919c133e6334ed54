package com.dratetia.smileprintauto.database.entity

/**
 * Prompt type
 */
enum class PromptType {
    /**
     * Each PromptTemplate holds exactly one of these in its promptType field.
     */
    POSE_ANALYSIS,          // 자세 분석
    COACHING,               // AI Coaching
    GUIDE_GENERATION        // 가이드 생성
}
