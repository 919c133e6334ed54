package com.dratetia.smileprintauto.ai

/**
 * OpenAI 모델 타입
 */
enum class OpenAIModelType {
    /**
     * Matches OpenAIRequest's default model, which generateImage sends as a JSON body.
     */
    DALLE_3,           // DALL-E 3
    GPT_IMAGE_1        // GPT Image 1
}
