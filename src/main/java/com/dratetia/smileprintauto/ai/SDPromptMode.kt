package com.dratetia.smileprintauto.ai

/**
 * SD 프롬프트 선택 모드
 */
enum class SDPromptMode {
    /**
     * Claude prompt settings are downloaded from claude.json via PromptConfigService.
     */
    USE_CLAUDE,     // Claude의 프롬프트 사용
    USE_FIXED,      // 고정 프롬프트 사용
    NONE,           // 고정 프롬프트 없이 사용
    CAMERA_CAPTURE  // 촬영한 이미지를 기반으로 고정 프롬프트 사용 (img2img)
}
