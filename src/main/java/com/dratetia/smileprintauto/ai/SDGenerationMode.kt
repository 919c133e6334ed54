package com.dratetia.smileprintauto.ai

/**
 * Stable Diffusion 생성 모드
 */
enum class SDGenerationMode {
    /**
     * Pairs with the realtime/img2img endpoint; text2img takes a separate request type.
     */
    IMG2IMG,    // 이미지 기반 생성 (img2img) - 촬영한 이미지 사용
    TEXT2IMG    // 텍스트 기반 생성 (text2img) - 이미지 없이 텍스트만 사용
}
