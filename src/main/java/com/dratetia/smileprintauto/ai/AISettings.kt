package com.dratetia.smileprintauto.ai

/**
 * Immutable settings snapshot, so change a field with copy() to keep the rest. With the defaults,
 * AI generation is off and the daily limit is 100 with usage starting at 0. Generation goes
 * through GPT_DALLE using DALLE_3. Stable Diffusion prompts come from USE_CLAUDE in TEXT2IMG mode.
 */
data class AISettings(
    val enabled: Boolean = false,
    val showPreview: Boolean = true,  // 미리보기 표시
    val claudeApiKey: String = "",
    val openAiApiKey: String = "",  // OpenAI API 키
    val openAiOrgId: String = "YOUR_OPENAI_ORG_ID",  // OpenAI Organization ID
    val dailyLimit: Int = 100,
    val currentDayUsage: Int = 0,
    val lastResetDate: String = "",
    val promptMode: PromptMode = PromptMode.RANDOM,
    val selectedPromptId: String? = null,
    val selectedCategory: String? = null,
    val telegramBotToken: String = "",
    val telegramChatId: String = "",
    val openAiModelType: OpenAIModelType = OpenAIModelType.DALLE_3,  // OpenAI 모델 선택
    val gptFastMode: Boolean = false,  // GPT Fast 모드
    val skipOriginalPrint: Boolean = false,  // 원본 촬영 결과 출력 건너뛰기
    val generationModel: AIGenerationModel = AIGenerationModel.GPT_DALLE,  // AI 생성 모델 선택
    val stableDiffusionApiKey: String = "",  // Stable Diffusion API 키
    val sdPromptMode: SDPromptMode = SDPromptMode.USE_CLAUDE,  // SD 프롬프트 생성 모드
    val sdGenerationMode: SDGenerationMode = SDGenerationMode.TEXT2IMG,  // SD 생성 모드 (Text to Image / Image to Image)
    val sdFixedPrompt: String = "cartoon caricature style, exaggerated features, big head, small body, colorful, humorous expression",  // SD 고정 프롬프트
    val sdNegativePrompt: String = "realistic, photographic, nsfw, ugly, blurry, low quality",  // SD 네거티브 프롬프트
    val sdStrength: Float = 0.7f,  // Image to Image 변환 강도
    val sdGuidanceScale: Float = 7.5f,  // SD 가이던스 스케일 (CFG)
    val sdModelId: String = "caricature",
    val claudePromptId: String? = null,  // 관리자 화면에서 선택한 Claude 프롬프트
    val primaryScale: Float = 0.5f,  // 스타일 프리셋의 주 스케일
    val secondaryScale: Float = 7.5f,  // 스타일 프리셋의 보조 스케일
    val customPrompt: String = "cartoon caricature style, exaggerated features, big head, small body, colorful, humorous expression",  // 스타일 프리셋 프롬프트
    val negativePrompt: String = "realistic, photographic, nsfw, ugly, blurry, low quality",  // 스타일 프리셋 네거티브 프롬프트
    val stableDiffusionModel: String = "",  // 스타일 프리셋이 지정한 SD 모델
    val debugMode: Boolean = false  // 디버그 모드
)
