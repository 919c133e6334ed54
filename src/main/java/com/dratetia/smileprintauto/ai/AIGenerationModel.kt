package com.dratetia.smileprintauto.ai

/**
 * AI 이미지 생성 모델
 */
enum class AIGenerationModel {
    /**
     * Adding a constant breaks exhaustive when expressions over this enum until each gets a
     * branch.
     */
    GPT_DALLE,
    STABLE_DIFFUSION
}
