/*
 * Handles every remote AI call the app makes and the preferences that configure them. Settings are
 * read and written as a whole AISettings through loadAISettings and saveAISettings, and the small
 * setters are read-modify-write updates built on them. generateAICaricature is the main path: it
 * checks the enabled flag and the daily quota, optionally gets a photo description from Claude
 * with a template picked by getNextClaudePrompt, then draws with OpenAI or Stable Diffusion and
 * counts the success. Prompt templates are cached in memory and in preferences. Network helpers
 * return Result values, except the Gemini analysis, which throws.
 */
package com.dratetia.smileprintauto.ai

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.dratetia.smileprintauto.utils.PromptManager
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * AI 그림체 생성 관리자
 *
 * Settings live in the AppSettings preferences. Claude describes the photo from a prompt template
 * (claude.json), OpenAI (DALL-E 3 / GPT Image 1) or Stable Diffusion draws the caricature, Gemini
 * analyses posture. Each service's base URL is the real one unless an AppSettings key points it
 * elsewhere (claude_base_url, openai_base_url, stable_diffusion_base_url, gemini_base_url,
 * prompt_config_base_url).
 */
class AIManager(private val context: Context) {

    companion object {
        private const val TAG = "AIManager"
        private const val PREFS_NAME = "AppSettings"

        const val DEFAULT_CLAUDE_BASE_URL = "https://api.anthropic.com/"
        const val DEFAULT_OPENAI_BASE_URL = "https://api.openai.com/"
        const val DEFAULT_STABLE_DIFFUSION_BASE_URL = "https://modelslab.com/"
        const val DEFAULT_GEMINI_BASE_URL = "https://generativelanguage.googleapis.com/"
        const val DEFAULT_PROMPT_CONFIG_BASE_URL = "https://api.example/"

        private const val GEMINI_MODEL = "gemini-1.5-flash"
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day of cache freshness.
         */
        private const val PROMPT_CACHE_MAX_AGE_MS = 24 * 60 * 60 * 1000L
        /**
         * Stable Diffusion polling allows up to 10 fetches after the first response, spaced 3000
         * ms apart, which is about 30 s of waiting on top of request time.
         */
        private const val SD_FETCH_ATTEMPTS = 10
        private const val SD_FETCH_INTERVAL_MS = 3000L

        /**
         * The {description} placeholder is replaced with Claude's text when no GPT templates are
         * cached.
         */
        private const val DEFAULT_GPT_PROMPT =
            "Create a fun cartoon caricature illustration of this person: {description}"

        /** selectFixedPromptTemplate의 템플릿 (프롬프트, 네거티브 프롬프트), 버튼 순서대로 */
        private val FIXED_PROMPT_TEMPLATES = listOf(
            "professional portrait, business attire, studio lighting, high quality, masterpiece" to
                "ugly, blurry, low quality, deformed, cartoon",
            "beautiful portrait, soft lighting, elegant, detailed face, high quality, masterpiece" to
                "ugly, blurry, low quality, deformed, harsh shadows",
            "neat portrait, clean background, tidy hair, natural expression, high quality" to
                "messy, blurry, low quality, deformed, cluttered background",
            "masculine portrait, strong jawline, confident expression, dramatic lighting, high quality" to
                "feminine, blurry, low quality, deformed"
        )
    }

    /** GPT-Image-1 테스트 결과: 메시지(성공 시 ✅)와 생성된 이미지 */
    data class GPTImageTestResult(val message: String, val bitmap: Bitmap?)

    /**
     * Together with the settings, this one file holds the prompt caches, the RANDOM and SEQUENTIAL
     * rotation state, the last Claude result and the Gemini key.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * One client serves every Retrofit service and downloadBitmap. Reads and writes may take up to
     * 120 s before failing, which covers slow image generation replies and large uploads.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * The stored override is read on every call; a missing or blank value falls back to the
     * default. A value without a trailing slash gets one, because Retrofit rejects base URLs that
     * do not end in "/".
     */
    private fun retrofit(key: String, default: String): Retrofit {
        var base = prefs.getString(key, null)?.takeIf { it.isNotBlank() } ?: default
        if (!base.endsWith("/")) base += "/"
        return Retrofit.Builder()
            .baseUrl(base)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Each access builds a new Retrofit and service, so a changed base URL key takes effect on the
     * next call without recreating AIManager.
     */
    private val claudeApi: ClaudeApiService
        get() = retrofit("claude_base_url", DEFAULT_CLAUDE_BASE_URL).create(ClaudeApiService::class.java)
    private val openAiApi: OpenAIApiService
        get() = retrofit("openai_base_url", DEFAULT_OPENAI_BASE_URL).create(OpenAIApiService::class.java)
    private val stableDiffusionApi: StableDiffusionApiService
        get() = retrofit("stable_diffusion_base_url", DEFAULT_STABLE_DIFFUSION_BASE_URL)
            .create(StableDiffusionApiService::class.java)
    private val geminiApi: GeminiApiService
        get() = retrofit("gemini_base_url", DEFAULT_GEMINI_BASE_URL).create(GeminiApiService::class.java)
    private val promptConfigApi: PromptConfigService
        get() = retrofit("prompt_config_base_url", DEFAULT_PROMPT_CONFIG_BASE_URL).create(PromptConfigService::class.java)

    // 프롬프트 템플릿 캐시 (메모리 + SharedPreferences)
    private var claudeConfig: ClaudePromptConfig? = null
    /**
     * Both caches start null and are filled lazily from preferences by restorePromptCache or from
     * the network by loadPromptTemplates.
     */
    private var gptConfig: GptPromptConfig? = null

    // ===================== 설정 =====================

    fun loadAISettings(): AISettings {
        // d supplies the default for every key that was never written, so a fresh install returns
        // a plain AISettings(). Enum fields are stored by name and go through enumOr, so a missing
        // or unknown name yields the default instead of throwing.
        val d = AISettings()
        return AISettings(
            enabled = prefs.getBoolean("ai_enabled", d.enabled),
            showPreview = prefs.getBoolean("ai_show_preview", d.showPreview),
            claudeApiKey = prefs.getString("ai_claude_api_key", d.claudeApiKey) ?: d.claudeApiKey,
            openAiApiKey = prefs.getString("ai_openai_api_key", d.openAiApiKey) ?: d.openAiApiKey,
            openAiOrgId = prefs.getString("ai_openai_org_id", d.openAiOrgId) ?: d.openAiOrgId,
            dailyLimit = prefs.getInt("ai_daily_limit", d.dailyLimit),
            currentDayUsage = prefs.getInt("ai_current_day_usage", d.currentDayUsage),
            lastResetDate = prefs.getString("ai_last_reset_date", d.lastResetDate) ?: d.lastResetDate,
            promptMode = enumOr(prefs.getString("ai_prompt_mode", null), d.promptMode),
            selectedPromptId = prefs.getString("ai_selected_prompt_id", d.selectedPromptId),
            selectedCategory = prefs.getString("ai_selected_category", d.selectedCategory),
            telegramBotToken = prefs.getString("ai_telegram_bot_token", d.telegramBotToken) ?: d.telegramBotToken,
            telegramChatId = prefs.getString("ai_telegram_chat_id", d.telegramChatId) ?: d.telegramChatId,
            openAiModelType = enumOr(prefs.getString("ai_openai_model_type", null), d.openAiModelType),
            gptFastMode = prefs.getBoolean("ai_gpt_fast_mode", d.gptFastMode),
            skipOriginalPrint = prefs.getBoolean("ai_skip_original_print", d.skipOriginalPrint),
            generationModel = enumOr(prefs.getString("ai_generation_model", null), d.generationModel),
            stableDiffusionApiKey = prefs.getString("ai_sd_api_key", d.stableDiffusionApiKey) ?: d.stableDiffusionApiKey,
            sdPromptMode = enumOr(prefs.getString("ai_sd_prompt_mode", null), d.sdPromptMode),
            sdGenerationMode = enumOr(prefs.getString("ai_sd_generation_mode", null), d.sdGenerationMode),
            sdFixedPrompt = prefs.getString("ai_sd_fixed_prompt", d.sdFixedPrompt) ?: d.sdFixedPrompt,
            sdNegativePrompt = prefs.getString("ai_sd_negative_prompt", d.sdNegativePrompt) ?: d.sdNegativePrompt,
            sdStrength = prefs.getFloat("ai_sd_strength", d.sdStrength),
            sdGuidanceScale = prefs.getFloat("ai_sd_guidance_scale", d.sdGuidanceScale),
            sdModelId = prefs.getString("ai_sd_model_id", d.sdModelId) ?: d.sdModelId,
            claudePromptId = prefs.getString("ai_claude_prompt_id", d.claudePromptId),
            primaryScale = prefs.getFloat("ai_primary_scale", d.primaryScale),
            secondaryScale = prefs.getFloat("ai_secondary_scale", d.secondaryScale),
            customPrompt = prefs.getString("ai_custom_prompt", d.customPrompt) ?: d.customPrompt,
            negativePrompt = prefs.getString("ai_negative_prompt", d.negativePrompt) ?: d.negativePrompt,
            stableDiffusionModel = prefs.getString("ai_stable_diffusion_model", d.stableDiffusionModel) ?: d.stableDiffusionModel,
            debugMode = prefs.getBoolean("ai_debug_mode", d.debugMode)
        )
    }

    fun saveAISettings(settings: AISettings) {
        // Every field is written in one editor. apply() updates the in-memory preferences at once
        // and persists in the background, so a loadAISettings right after this already sees the
        // new values.
        prefs.edit()
            .putBoolean("ai_enabled", settings.enabled)
            .putBoolean("ai_show_preview", settings.showPreview)
            .putString("ai_claude_api_key", settings.claudeApiKey)
            .putString("ai_openai_api_key", settings.openAiApiKey)
            .putString("ai_openai_org_id", settings.openAiOrgId)
            .putInt("ai_daily_limit", settings.dailyLimit)
            .putInt("ai_current_day_usage", settings.currentDayUsage)
            .putString("ai_last_reset_date", settings.lastResetDate)
            .putString("ai_prompt_mode", settings.promptMode.name)
            .putString("ai_selected_prompt_id", settings.selectedPromptId)
            .putString("ai_selected_category", settings.selectedCategory)
            .putString("ai_telegram_bot_token", settings.telegramBotToken)
            .putString("ai_telegram_chat_id", settings.telegramChatId)
            .putString("ai_openai_model_type", settings.openAiModelType.name)
            .putBoolean("ai_gpt_fast_mode", settings.gptFastMode)
            .putBoolean("ai_skip_original_print", settings.skipOriginalPrint)
            .putString("ai_generation_model", settings.generationModel.name)
            .putString("ai_sd_api_key", settings.stableDiffusionApiKey)
            .putString("ai_sd_prompt_mode", settings.sdPromptMode.name)
            .putString("ai_sd_generation_mode", settings.sdGenerationMode.name)
            .putString("ai_sd_fixed_prompt", settings.sdFixedPrompt)
            .putString("ai_sd_negative_prompt", settings.sdNegativePrompt)
            .putFloat("ai_sd_strength", settings.sdStrength)
            .putFloat("ai_sd_guidance_scale", settings.sdGuidanceScale)
            .putString("ai_sd_model_id", settings.sdModelId)
            .putString("ai_claude_prompt_id", settings.claudePromptId)
            .putFloat("ai_primary_scale", settings.primaryScale)
            .putFloat("ai_secondary_scale", settings.secondaryScale)
            .putString("ai_custom_prompt", settings.customPrompt)
            .putString("ai_negative_prompt", settings.negativePrompt)
            .putString("ai_stable_diffusion_model", settings.stableDiffusionModel)
            .putBoolean("ai_debug_mode", settings.debugMode)
            .apply()
    }

    fun setAISettings(settings: AISettings) = saveAISettings(settings)

    /**
     * A stored "RANDOM" maps to PromptMode.RANDOM; a null or unmatched name returns default.
     */
    private inline fun <reified E : Enum<E>> enumOr(name: String?, default: E): E =
        name?.let { n -> enumValues<E>().firstOrNull { it.name == n } } ?: default

    /**
     * Loads the whole settings, applies change and saves every field back. A caller that later
     * saves an AISettings read before this call overwrites the change.
     */
    private fun updateSettings(change: (AISettings) -> AISettings) = saveAISettings(change(loadAISettings()))

    // ===================== Stable Diffusion 설정 =====================

    fun setSDModel(modelId: String) = updateSettings { it.copy(sdModelId = modelId) }

    fun setSDPromptMode(mode: SDPromptMode) = updateSettings { it.copy(sdPromptMode = mode) }

    fun selectFixedPromptTemplate(index: Int) {
        // Indices outside 0 to 3 return silently without saving; index 2 saves the third
        // template's prompt and negative prompt together.
        val (prompt, negative) = FIXED_PROMPT_TEMPLATES.getOrNull(index) ?: return
        saveFixedPromptSettings(prompt, negative)
    }

    fun saveFixedPromptSettings(prompt: String, negative: String) =
        updateSettings { it.copy(sdFixedPrompt = prompt, sdNegativePrompt = negative) }

    fun setSDStrength(strength: Float) = updateSettings { it.copy(sdStrength = strength) }

    fun setSDGuidanceScale(scale: Float) = updateSettings { it.copy(sdGuidanceScale = scale) }

    // ===================== 프롬프트 템플릿 =====================

    /**
     * claude.json / gpt.json을 받아 캐시한다. forceRefresh가 아니면 24시간 안의 캐시를 쓴다.
     */
    suspend fun loadPromptTemplates(forceRefresh: Boolean): Boolean = withContext(Dispatchers.IO) {
        // Without forceRefresh the cache is restored first, and it counts as fresh only if a
        // Claude config exists and its timestamp is under a day old. A missing timestamp reads as
        // 0, which makes the age huge and forces a fetch.
        if (!forceRefresh) {
            restorePromptCache()
            val age = System.currentTimeMillis() - prefs.getLong("ai_prompt_cache_time", 0L)
            if (claudeConfig != null && age < PROMPT_CACHE_MAX_AGE_MS) return@withContext true
        }
        try {
            val claudeResponse = promptConfigApi.getClaudePromptConfig()
            val claude = claudeResponse.body()
            // The Claude config is required; an HTTP error or an empty body fails the whole load
            // and leaves the caches as they were.
            if (!claudeResponse.isSuccessful || claude == null) {
                Log.e(TAG, "claude.json 로드 실패: ${claudeResponse.code()}")
                return@withContext false
            }
            val gptResponse = promptConfigApi.getGptPromptConfig()
            // The GPT config is optional: a failed response keeps the previous gptConfig. Both
            // configs are assigned only after both calls, so an exception from either call leaves
            // memory unchanged and returns false.
            val gpt = if (gptResponse.isSuccessful) gptResponse.body() else null
            claudeConfig = claude
            if (gpt != null) gptConfig = gpt
            // When no GPT config exists at all, putString receives null, which removes that key.
            // The timestamp is refreshed only on a successful fetch.
            prefs.edit()
                .putString("ai_claude_prompt_cache", gson.toJson(claude))
                .putString("ai_gpt_prompt_cache", gptConfig?.let { gson.toJson(it) })
                .putLong("ai_prompt_cache_time", System.currentTimeMillis())
                .apply()
            Log.d(TAG, "프롬프트 로드 완료: Claude ${claude.prompts.size}개, GPT ${gpt?.prompts?.size ?: 0}개")
            true
        } catch (e: Exception) {
            Log.e(TAG, "프롬프트 로드 오류", e)
            false
        }
    }

    /**
     * Only null fields are filled, so an edit made by updateClaudePrompt is never replaced by the
     * stored copy. JSON that fails to parse leaves the config null.
     */
    private fun restorePromptCache() {
        if (claudeConfig == null) {
            claudeConfig = prefs.getString("ai_claude_prompt_cache", null)?.let {
                runCatching { gson.fromJson(it, ClaudePromptConfig::class.java) }.getOrNull()
            }
        }
        if (gptConfig == null) {
            gptConfig = prefs.getString("ai_gpt_prompt_cache", null)?.let {
                runCatching { gson.fromJson(it, GptPromptConfig::class.java) }.getOrNull()
            }
        }
    }

    /**
     * The rotation keys are removed too, so the next RANDOM call picks afresh and SEQUENTIAL
     * starts again at index 0.
     */
    fun clearPromptCache() {
        claudeConfig = null
        gptConfig = null
        prefs.edit()
            .remove("ai_claude_prompt_cache")
            .remove("ai_gpt_prompt_cache")
            .remove("ai_prompt_cache_time")
            .remove("ai_random_prompt_id")
            .remove("ai_sequential_prompt_index")
            .apply()
    }

    fun getAllClaudePrompts(): List<ClaudePromptTemplate> {
        restorePromptCache()
        return claudeConfig?.prompts ?: emptyList()
    }

    fun updateClaudePrompt(id: String, updated: ClaudePromptTemplate): Boolean {
        // Returns false when no config can be restored or the id is unknown.
        val config = claudeConfig ?: run { restorePromptCache(); claudeConfig } ?: return false
        if (config.prompts.none { it.id == id }) return false
        val newConfig = config.copy(prompts = config.prompts.map { if (it.id == id) updated else it })
        claudeConfig = newConfig
        // Only the cached JSON is rewritten, not the timestamp, so the next network load replaces
        // this edit with the fetched copy.
        prefs.edit().putString("ai_claude_prompt_cache", gson.toJson(newConfig)).apply()
        return true
    }

    /** (카테고리 id, 이름) 목록 */
    fun getAvailableCategories(): List<Pair<String, String>> {
        restorePromptCache()
        val config = claudeConfig ?: return emptyList()
        // Explicit categories are used when present and non-empty. Otherwise pairs come from the
        // prompts in order of first appearance, so categories a, b, a give [a, b].
        config.categories?.takeIf { it.isNotEmpty() }?.let { list -> return list.map { it.id to it.name } }
        return config.prompts.map { it.category to it.categoryName }.distinct()
    }

    /**
     * promptMode에 따라 다음 Claude 프롬프트를 고른다: RANDOM은 처음 고른 것을 계속 쓰고,
     * SEQUENTIAL은 순서대로 돌고, FIXED는 지정한 프롬프트, USER_SELECT는 선택한 프롬프트나
     * 선택한 카테고리, NONE은 사용하지 않는다.
     */
    fun getNextClaudePrompt(settings: AISettings): ClaudePromptTemplate? {
        // Only enabled templates count, ordered by ascending priority; the index and "first"
        // choices below refer to this order.
        val prompts = getAllClaudePrompts().filter { it.enabled }.sortedBy { it.priority }
        if (prompts.isEmpty() || settings.promptMode == PromptMode.NONE) return null
        // selectedPromptId takes precedence over claudePromptId for FIXED and USER_SELECT.
        val chosenId = settings.selectedPromptId ?: settings.claudePromptId
        return when (settings.promptMode) {
            PromptMode.RANDOM -> {
                val savedId = prefs.getString("ai_random_prompt_id", null)
                // The first random pick is stored and reused while it stays among the enabled
                // prompts; clearPromptCache or disabling it causes a new pick.
                prompts.firstOrNull { it.id == savedId } ?: prompts.random().also {
                    prefs.edit().putString("ai_random_prompt_id", it.id).apply()
                }
            }
            PromptMode.SEQUENTIAL -> {
                // The stored index is taken modulo the current size, so a shrunk list still works:
                // stored 5 with 3 prompts returns prompts[2] and stores (5 + 1) % 3 = 0.
                val index = prefs.getInt("ai_sequential_prompt_index", 0)
                prefs.edit().putInt("ai_sequential_prompt_index", (index + 1) % prompts.size).apply()
                prompts[index % prompts.size]
            }
            // An unknown or null id falls back to the highest-priority prompt.
            PromptMode.FIXED -> prompts.firstOrNull { it.id == chosenId } ?: prompts.first()
            // An exact id match wins, then a random prompt from selectedCategory, then the first
            // prompt.
            PromptMode.USER_SELECT -> prompts.firstOrNull { it.id == chosenId }
                ?: prompts.filter { it.category == settings.selectedCategory }.randomOrNull()
                ?: prompts.first()
            PromptMode.NONE -> null
        }
    }

    // ===================== Claude =====================

    /**
     * 사진과 템플릿으로 Claude에게 묘사를 받는다. 성공하면 마지막 결과로 저장한다.
     */
    suspend fun generatePromptWithClaude(bitmap: Bitmap, template: ClaudePromptTemplate): String? =
        claudeDescribe(loadAISettings().claudeApiKey, bitmap, template).getOrNull()

    private suspend fun claudeDescribe(apiKey: String, bitmap: Bitmap, template: ClaudePromptTemplate): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                // A blank key fails before any network call.
                if (apiKey.isBlank()) return@withContext Result.failure(Exception("Claude API 키가 설정되지 않았습니다"))
                val defaults = claudeConfig?.defaultSettings
                // Model and max_tokens come from the template parameters, then the config
                // defaults, then the fixed fallbacks. Temperature also checks the template's own
                // field and may stay null.
                val request = ClaudeRequest(
                    model = template.parameters?.model ?: defaults?.model ?: "claude-3-5-sonnet-20241022",
                    max_tokens = template.parameters?.maxTokens ?: defaults?.maxTokens ?: 1024,
                    system = template.prompt.system,
                    temperature = template.parameters?.temperature ?: template.temperature ?: defaults?.temperature,
                    messages = listOf(
                        ClaudeMessage(
                            role = "user",
                            content = listOf(
                                ClaudeContent(type = "image", source = ClaudeImageSource(data = toBase64(bitmap, Bitmap.CompressFormat.JPEG))),
                                ClaudeContent(type = "text", text = template.prompt.user)
                            )
                        )
                    )
                )
                val response = claudeApi.createMessage(apiKey, request)
                // All text blocks are joined with newlines; other block types are dropped.
                val text = response.body()?.content?.filter { it.type == "text" }?.joinToString("\n") { it.text }
                // An HTTP error or an empty description both count as failure, with the status
                // code and error body in the message.
                if (!response.isSuccessful || text.isNullOrBlank()) {
                    return@withContext Result.failure(Exception("Claude API 오류: ${response.code()} ${response.errorBody()?.string() ?: ""}".trim()))
                }
                // Only successful descriptions are stored, for getLastClaudeResult and
                // generateCaricatureWithSavedClaudeResult.
                prefs.edit()
                    .putString("ai_last_claude_description", text)
                    .putString("ai_last_claude_prompt_name", template.name)
                    .apply()
                Result.success(text)
            } catch (e: Exception) {
                Log.e(TAG, "Claude 호출 실패", e)
                // Every thrown exception becomes a failed Result, so callers never see it thrown.
                Result.failure(Exception("Claude 연결 실패: ${e.message}"))
            }
        }

    /** 마지막 Claude 결과 (묘사, 프롬프트 이름) */
    fun getLastClaudeResult(): Pair<String, String>? {
        // Null until a Claude call has succeeded; a missing template name becomes an empty string.
        val description = prefs.getString("ai_last_claude_description", null) ?: return null
        return description to (prefs.getString("ai_last_claude_prompt_name", null) ?: "")
    }

    /** 저장된 Claude 묘사로 DALL-E 3 캐리커처를 만든다 */
    suspend fun generateCaricatureWithSavedClaudeResult(): Bitmap? {
        val (description, _) = getLastClaudeResult() ?: return null
        val settings = loadAISettings()
        // The GPT template is chosen by today's stored usage. The image is drawn from text alone
        // through openAiGenerate, and any failure gives null.
        val (gptPrompt, _) = buildGptPrompt(description, settings)
        return openAiGenerate(settings, gptPrompt).getOrNull()
    }

    // ===================== 캐리커처 생성 =====================

    /**
     * AI 캐리커처 생성: 꺼져 있으면 Disabled, 오늘 사용량이 한도에 닿으면 DailyLimitExceeded,
     * 성공하면 사용량을 하나 올린다.
     */
    suspend fun generateAICaricature(bitmap: Bitmap, onProgress: (String) -> Unit): AIGenerationResult {
        var settings = loadAISettings()
        if (!settings.enabled) return AIGenerationResult.Disabled

        // Formatted in the device's time zone; Locale.US keeps the digits ASCII so the comparison
        // with the stored date is stable.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The first call on a new day zeroes the counter and saves it before the quota check.
        if (settings.lastResetDate != today) {
            settings = settings.copy(currentDayUsage = 0, lastResetDate = today)
            saveAISettings(settings)
        }
        // With a limit of 10, a usage of 10 returns DailyLimitExceeded(10, 10) without any network
        // call.
        if (settings.currentDayUsage >= settings.dailyLimit) {
            return AIGenerationResult.DailyLimitExceeded(settings.currentDayUsage, settings.dailyLimit)
        }

        // Exceptions thrown by either generator become an Error result instead of escaping.
        val result = try {
            when (settings.generationModel) {
                AIGenerationModel.GPT_DALLE -> generateWithOpenAI(bitmap, settings, onProgress)
                AIGenerationModel.STABLE_DIFFUSION -> generateWithStableDiffusion(bitmap, settings, onProgress)
            }
        } catch (e: Exception) {
            Log.e(TAG, "AI 생성 실패", e)
            AIGenerationResult.Error("AI 생성 실패: ${e.message}")
        }

        if (result is AIGenerationResult.Success) {
            // Settings are reloaded so that changes saved while generating are kept, and only the
            // counter and date are updated. Errors do not count toward the quota.
            val latest = loadAISettings()
            saveAISettings(latest.copy(currentDayUsage = latest.currentDayUsage + 1, lastResetDate = today))
            onProgress("완료")
        }
        return result
    }

    /** Claude 단계: 프롬프트 모드가 요구하면 템플릿을 골라 묘사를 받는다 (설명, 프롬프트 이름) */
    private suspend fun claudeStep(
        bitmap: Bitmap,
        settings: AISettings,
        onProgress: (String) -> Unit
    ): Result<Pair<String, String>> {
        // Templates are fetched only when none are cached, and the fetch may be served from the
        // day-old cache.
        if (getAllClaudePrompts().isEmpty()) {
            onProgress("프롬프트 불러오는 중...")
            loadPromptTemplates(false)
        }
        // NONE is treated as RANDOM, so a Stable Diffusion USE_CLAUDE run still gets a template
        // when the Claude prompt mode is NONE.
        val template = getNextClaudePrompt(settings.copy(promptMode =
            if (settings.promptMode == PromptMode.NONE) PromptMode.RANDOM else settings.promptMode))
            ?: return Result.failure(Exception("Claude 프롬프트가 없습니다"))
        onProgress("Claude 분석 중... (${template.name})")
        return claudeDescribe(settings.claudeApiKey, bitmap, template).map { it to template.name }
    }

    /**
     * Returns the prompt and a label for the result.
     */
    private fun buildGptPrompt(description: String, settings: AISettings): Pair<String, String> {
        restorePromptCache()
        val prompts = gptConfig?.prompts.orEmpty()
        if (prompts.isEmpty()) return DEFAULT_GPT_PROMPT.replace("{description}", description) to "default"
        // Templates rotate with the day's usage: with 3 templates and usage 4, index 1 is used and
        // labelled "gpt-2".
        val index = settings.currentDayUsage % prompts.size
        val template = prompts[index]
        // A template without the placeholder gets the description appended after a blank line.
        val prompt = if (template.contains("{description}")) template.replace("{description}", description)
        else "$template\n\n$description"
        return prompt to "gpt-${index + 1}"
    }

    private suspend fun generateWithOpenAI(
        bitmap: Bitmap,
        settings: AISettings,
        onProgress: (String) -> Unit
    ): AIGenerationResult {
        // The OpenAI key is checked before Claude runs, so a missing key costs no Claude call.
        if (settings.openAiApiKey.isBlank()) return AIGenerationResult.Error("OpenAI API 키가 설정되지 않았습니다")

        var description = ""
        var claudeName = ""
        // With promptMode NONE, Claude is skipped and customPrompt is sent as is, labelled
        // "custom".
        if (settings.promptMode != PromptMode.NONE) {
            val claude = claudeStep(bitmap, settings, onProgress)
            val (text, name) = claude.getOrElse { return AIGenerationResult.Error(it.message ?: "Claude 오류") }
            description = text
            claudeName = name
        }
        val (gptPrompt, gptName) = if (description.isNotEmpty()) buildGptPrompt(description, settings)
        else settings.customPrompt to "custom"

        // DALLE_3 draws from the text alone; GPT_IMAGE_1 edits the captured photo with the prompt.
        val image = when (settings.openAiModelType) {
            OpenAIModelType.DALLE_3 -> {
                onProgress("DALL-E 3 이미지 생성 중...")
                openAiGenerate(settings, gptPrompt)
            }
            OpenAIModelType.GPT_IMAGE_1 -> {
                onProgress("GPT Image 1 이미지 생성 중...")
                openAiEdit(settings, bitmap, gptPrompt)
            }
        }
        return image.fold(
            onSuccess = { AIGenerationResult.Success(it, description, claudeName, gptName) },
            onFailure = { AIGenerationResult.Error(it.message ?: "OpenAI 오류") }
        )
    }

    private suspend fun openAiGenerate(settings: AISettings, prompt: String): Result<Bitmap> = withContext(Dispatchers.IO) {
        try {
            if (settings.openAiApiKey.isBlank()) return@withContext Result.failure(Exception("OpenAI API 키가 설정되지 않았습니다"))
            val response = openAiApi.generateImage(
                authorization = "Bearer ${settings.openAiApiKey}",
                organization = settings.openAiOrgId,
                request = OpenAIRequest(prompt = prompt.take(4000))
            )
            openAiImage(response)
        } catch (e: Exception) {
            Log.e(TAG, "OpenAI generations 실패", e)
            Result.failure(Exception("OpenAI 연결 실패: ${e.message}"))
        }
    }

    private suspend fun openAiEdit(settings: AISettings, photo: Bitmap, prompt: String): Result<Bitmap> = withContext(Dispatchers.IO) {
        try {
            if (settings.openAiApiKey.isBlank()) return@withContext Result.failure(Exception("OpenAI API 키가 설정되지 않았습니다"))
            // PNG is lossless, so the quality value 100 does not affect the upload.
            val png = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            val text = "text/plain".toMediaType()
            val response = openAiApi.editImage(
                authorization = "Bearer ${settings.openAiApiKey}",
                organization = settings.openAiOrgId,
                image = MultipartBody.Part.createFormData("image", "photo.png", png.toRequestBody("image/png".toMediaType())),
                prompt = prompt.toRequestBody(text),
                model = "gpt-image-1".toRequestBody(text),
                size = "1024x1024".toRequestBody(text),
                quality = (if (settings.gptFastMode) "low" else "high").toRequestBody(text)
            )
            openAiImage(response)
        } catch (e: Exception) {
            Log.e(TAG, "OpenAI edits 실패", e)
            Result.failure(Exception("OpenAI 연결 실패: ${e.message}"))
        }
    }

    private fun openAiImage(response: retrofit2.Response<OpenAIResponse>): Result<Bitmap> {
        if (!response.isSuccessful) {
            return Result.failure(Exception("OpenAI API 오류: ${response.code()} ${response.errorBody()?.string() ?: ""}".trim()))
        }
        // Only the first returned image is used.
        val data = response.body()?.data?.firstOrNull() ?: return Result.failure(Exception("OpenAI 응답에 이미지가 없습니다"))
        // Inline base64 is preferred; a URL is downloaded only when no b64_json is present.
        val bitmap = data.b64_json?.let { decodeBase64(it) } ?: data.url?.let { downloadBitmap(it) }
        return bitmap?.let { Result.success(it) } ?: Result.failure(Exception("OpenAI 이미지를 읽을 수 없습니다"))
    }

    private suspend fun generateWithStableDiffusion(
        bitmap: Bitmap,
        settings: AISettings,
        onProgress: (String) -> Unit
    ): AIGenerationResult {
        // The key is checked before Claude runs, so a missing key costs no Claude call.
        if (settings.stableDiffusionApiKey.isBlank()) {
            return AIGenerationResult.Error("Stable Diffusion API 키가 설정되지 않았습니다")
        }
        var description = ""
        var claudeName = ""
        val prompt = when (settings.sdPromptMode) {
            SDPromptMode.USE_CLAUDE -> {
                val (text, name) = claudeStep(bitmap, settings, onProgress)
                    .getOrElse { return AIGenerationResult.Error(it.message ?: "Claude 오류") }
                description = text
                claudeName = name
                text
            }
            // CAMERA_CAPTURE uses the fixed prompt here, the same as USE_FIXED.
            SDPromptMode.USE_FIXED, SDPromptMode.CAMERA_CAPTURE -> settings.sdFixedPrompt
            SDPromptMode.NONE -> settings.customPrompt
        }
        onProgress("Stable Diffusion 이미지 생성 중... (${settings.sdModelId})")
        // The photo is sent only in IMG2IMG mode; otherwise the request is text to image.
        val image = stableDiffusionGenerate(settings, prompt, if (settings.sdGenerationMode == SDGenerationMode.IMG2IMG) bitmap else null)
        return image.fold(
            onSuccess = { AIGenerationResult.Success(it, description, claudeName, "SD ${settings.sdModelId}") },
            onFailure = { AIGenerationResult.Error(it.message ?: "Stable Diffusion 오류") }
        )
    }

    /** initImage가 있으면 img2img, 없으면 text2img. processing이면 fetch_result를 조회한다 */
    private suspend fun stableDiffusionGenerate(settings: AISettings, prompt: String, initImage: Bitmap?): Result<Bitmap> =
        withContext(Dispatchers.IO) {
            try {
                // The service is taken once so every poll below goes to the same base URL.
                val api = stableDiffusionApi
                // Only the image request carries strength and base64 = true; the text request
                // sends neither.
                var response = if (initImage != null) {
                    api.generateImage(
                        StableDiffusionRequest(
                            key = settings.stableDiffusionApiKey,
                            prompt = prompt,
                            init_image = toBase64(initImage, Bitmap.CompressFormat.JPEG),
                            negative_prompt = settings.sdNegativePrompt,
                            strength = settings.sdStrength,
                            guidance_scale = settings.sdGuidanceScale,
                            base64 = true,
                            model_id = settings.sdModelId
                        )
                    )
                } else {
                    api.generateImageFromText(
                        StableDiffusionTextRequest(
                            key = settings.stableDiffusionApiKey,
                            prompt = prompt,
                            negative_prompt = settings.sdNegativePrompt,
                            guidance_scale = settings.sdGuidanceScale,
                            model_id = settings.sdModelId
                        )
                    )
                }
                // Attempt 0 checks the first response. Each "processing" reply waits 3 s and
                // fetches again, and a reply still processing on attempt 10 ends with a timeout,
                // so at most 10 fetches are made.
                repeat(SD_FETCH_ATTEMPTS + 1) { attempt ->
                    val body = response.body()
                    if (!response.isSuccessful || body == null) {
                        return@withContext Result.failure(Exception("Stable Diffusion API 오류: ${response.code()}"))
                    }
                    when (body.status) {
                        "success" -> {
                            val output = body.output?.firstOrNull()
                                ?: return@withContext Result.failure(Exception("Stable Diffusion 응답에 이미지가 없습니다"))
                            // Output beginning with "http" is downloaded; anything else is decoded
                            // as base64.
                            val bitmap = if (output.startsWith("http")) downloadBitmap(output) else decodeBase64(output)
                            return@withContext bitmap?.let { Result.success(it) }
                                ?: Result.failure(Exception("Stable Diffusion 이미지를 읽을 수 없습니다"))
                        }
                        "processing" -> {
                            // A "processing" reply without a fetch_result address cannot be polled
                            // and fails at once.
                            val fetchUrl = body.fetch_result
                                ?: return@withContext Result.failure(Exception("Stable Diffusion 결과 주소가 없습니다"))
                            if (attempt == SD_FETCH_ATTEMPTS) {
                                return@withContext Result.failure(Exception("Stable Diffusion 처리 시간 초과"))
                            }
                            delay(SD_FETCH_INTERVAL_MS)
                            response = api.fetchResult(fetchUrl, mapOf("key" to settings.stableDiffusionApiKey))
                        }
                        else -> return@withContext Result.failure(Exception("Stable Diffusion 오류: ${body.message ?: body.status}"))
                    }
                }
                Result.failure(Exception("Stable Diffusion 처리 시간 초과"))
            } catch (e: Exception) {
                Log.e(TAG, "Stable Diffusion 실패", e)
                Result.failure(Exception("Stable Diffusion 연결 실패: ${e.message}"))
            }
        }

    // ===================== 관리자 테스트 =====================

    suspend fun testGPTDalle(): String {
        // Uses a fixed prompt with the saved key and returns only a status text with the image
        // size.
        val result = openAiGenerate(loadAISettings(), "A cheerful cartoon caricature of a smiling person, colorful, simple background")
        return result.fold(
            onSuccess = { "✅ DALL-E 3 테스트 성공 (${it.width}x${it.height})" },
            onFailure = { "❌ DALL-E 3 테스트 실패: ${it.message}" }
        )
    }

    suspend fun testGPTImage1Multimodal(bitmap: Bitmap): GPTImageTestResult {
        val settings = loadAISettings()
        // Edits the given photo with the saved customPrompt.
        val result = openAiEdit(settings, bitmap, settings.customPrompt)
        return result.fold(
            onSuccess = { GPTImageTestResult("✅ GPT-Image-1 테스트 성공 (${it.width}x${it.height})", it) },
            onFailure = { GPTImageTestResult("❌ GPT-Image-1 테스트 실패: ${it.message}", null) }
        )
    }

    suspend fun testStableDiffusionConnectionWithImage(): Result<Pair<Bitmap, String>> {
        val settings = loadAISettings()
        if (settings.stableDiffusionApiKey.isBlank()) {
            return Result.failure(Exception("❌ Stable Diffusion API 키가 설정되지 않았습니다"))
        }
        // The test is always text to image, whatever sdGenerationMode is. NONE uses customPrompt;
        // every other mode uses the fixed prompt.
        val prompt = if (settings.sdPromptMode == SDPromptMode.NONE) settings.customPrompt else settings.sdFixedPrompt
        // The failure text gets a "❌ " prefix in front of the message from
        // stableDiffusionGenerate.
        return stableDiffusionGenerate(settings, prompt, null).fold(
            onSuccess = { Result.success(it to "✅ SD 연결 성공 (${settings.sdModelId}, ${it.width}x${it.height})") },
            onFailure = { Result.failure(Exception("❌ ${it.message}")) }
        )
    }

    // ===================== 자세 분석 (Gemini) / 교정 이미지 =====================

    /**
     * Gemini로 프레임의 자세를 분석한다. customPrompt가 없으면 PromptManager의 프롬프트에 포즈
     * 데이터를 넣어 쓴다. 실패하면 예외를 던진다.
     */
    suspend fun analyzePostureWithGemini(frame: Bitmap, poseData: String?, customPrompt: String?): String =
        withContext(Dispatchers.IO) {
            // This key lives under its own preferences key, outside AISettings.
            val apiKey = prefs.getString("gemini_api_key", null)
            if (apiKey.isNullOrBlank()) throw IllegalStateException("Gemini API 키가 설정되지 않았습니다")
            // A blank customPrompt is treated like null, and the PromptManager prompt with
            // poseData is used.
            val prompt = customPrompt?.takeIf { it.isNotBlank() }
                ?: PromptManager(context).formatPostureAnalysisPrompt(poseData)
            val request = GeminiRequest(
                contents = listOf(
                    GeminiContent(
                        parts = listOf(
                            GeminiPart(text = prompt),
                            GeminiPart(inlineData = GeminiInlineData(data = toBase64(frame, Bitmap.CompressFormat.JPEG)))
                        )
                    )
                ),
                generationConfig = GeminiGenerationConfig()
            )
            val response = geminiApi.generateContent(GEMINI_MODEL, apiKey, request)
            // Text parts of the first candidate are concatenated with no separator.
            val text = response.body()?.candidates?.firstOrNull()?.content?.parts
                ?.mapNotNull { it.text }?.joinToString("")
            // Errors are thrown, not returned, and network exceptions also propagate because
            // nothing here catches them.
            if (!response.isSuccessful || text.isNullOrBlank()) {
                throw IllegalStateException("Gemini API 오류: ${response.code()} ${response.errorBody()?.string() ?: ""}".trim())
            }
            text
        }

    /** PromptManager의 교정 프롬프트로 GPT Image 1이 프레임을 편집한 교정 이미지. 실패하면 null */
    suspend fun generateCorrectionImage(frame: Bitmap): Bitmap? =
        openAiEdit(loadAISettings(), frame, PromptManager(context).getCorrectionImagePrompt()).getOrNull()

    // ===================== 이미지 도우미 =====================

    private fun toBase64(bitmap: Bitmap, format: Bitmap.CompressFormat): String {
        val out = ByteArrayOutputStream()
        // A quality of 90 affects JPEG only. NO_WRAP keeps line breaks out of the string sent in
        // JSON bodies.
        bitmap.compress(format, 90, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    private fun decodeBase64(data: String): Bitmap? = runCatching {
        // substringAfter returns the whole string when the marker is absent, so both data-URL and
        // bare base64 input decode. Bad input gives null instead of throwing.
        val bytes = Base64.decode(data.substringAfter("base64,"), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()

    private fun downloadBitmap(url: String): Bitmap? = runCatching {
        // The request runs synchronously on the calling thread; both callers reach here inside
        // Dispatchers.IO.
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val bytes = response.body?.bytes() ?: return null
            // When the bytes are not an image, the body is tried again as base64 text.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: decodeBase64(String(bytes))
        }
    }.getOrNull()
}
