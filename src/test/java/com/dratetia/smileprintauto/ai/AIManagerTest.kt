/*
 * Exercises AIManager against a local AiServerStandIn that answers the Claude, OpenAI, Stable
 * Diffusion and Gemini endpoints, checking results, daily usage, prompt selection, prompt caching
 * and the admin tests. Before each test, setUp starts the server and writes its settings into the
 * AppSettings preferences, and only then builds AIManager, so the manager reads them. enable()
 * then saves AISettings with non-empty keys and a per-test model or prompt choice. The server's
 * requests list holds one method-and-path string per call, which tests use to see which endpoints
 * a run touched.
 */
package com.dratetia.smileprintauto.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AIManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Used to put the server's settings and the Gemini key in AppSettings, where the manager reads
     * them.
     */
    private val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
    private lateinit var server: AiServerStandIn
    private lateinit var aiManager: AIManager

    @Before
    fun setUp() {
        server = AiServerStandIn().start()
        // commit writes synchronously, so the values are in place before AIManager is constructed
        // on the next line.
        prefs.edit().apply { server.settings().forEach { (k, v) -> putString(k, v) } }.commit()
        aiManager = AIManager(context)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * A solid red 64x48 bitmap; the server's description of it, checked below, names the size and
     * the dominant colour.
     */
    private fun photo(): Bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 30, 40)) }

    /**
     * With no argument the change is the identity, giving enabled settings with all three keys
     * filled and sequential Claude prompts; tests pass a copy-changing lambda to vary one choice.
     */
    private fun enable(change: (AISettings) -> AISettings = { it }) = aiManager.saveAISettings(
        change(AISettings(enabled = true, claudeApiKey = "ck", openAiApiKey = "ok", stableDiffusionApiKey = "sk",
            promptMode = PromptMode.SEQUENTIAL))
    )

    // As CameraViewModel calls it: a photo comes back as the stand-in's image and the usage rises.
    @Test
    fun caricatureWithClaudeAndDalle3() = runBlocking {
        enable()
        val progress = mutableListOf<String>()
        val result = aiManager.generateAICaricature(photo()) { progress += it }

        // The cast both checks the result type and smart-casts result, so the following lines can
        // read Success's fields.
        result as AIGenerationResult.Success
        assertEquals(1024, result.generatedBitmap.width)
        assertEquals("Fun caricature", result.claudePromptName)
        assertTrue(result.claudeDescription, result.claudeDescription.contains("64x48 image, mostly red"))
        // One successful generation adds one to the day's usage counter stored in the settings.
        assertEquals(1, aiManager.loadAISettings().currentDayUsage)
        // containsAll ignores order and extra calls; it only requires the Claude messages call and
        // the image generation call.
        assertTrue(server.requests.containsAll(listOf("POST /v1/messages", "POST /v1/images/generations")))
        assertEquals("Fun caricature", aiManager.getLastClaudeResult()?.second)
    }

    @Test
    fun gptImage1EditsThePhoto() = runBlocking {
        enable { it.copy(openAiModelType = OpenAIModelType.GPT_IMAGE_1, promptMode = PromptMode.NONE) }
        val result = aiManager.generateAICaricature(photo()) {} as AIGenerationResult.Success
        // posterized photo, scaled to the asked size: the red stays red
        assertEquals(Color.rgb(170, 0, 0), result.generatedBitmap.getPixel(10, 10))
        // PromptMode.NONE skips the Claude call, and the GPT_IMAGE_1 model sends the photo to the
        // edits endpoint, so exactly one request is made.
        assertEquals(listOf("POST /v1/images/edits"), server.requests)
    }

    @Test
    fun stableDiffusionImg2ImgFetchesTheQueuedResult() = runBlocking {
        enable { it.copy(generationModel = AIGenerationModel.STABLE_DIFFUSION, sdGenerationMode = SDGenerationMode.IMG2IMG,
            sdPromptMode = SDPromptMode.CAMERA_CAPTURE) }
        val result = aiManager.generateAICaricature(photo()) {} as AIGenerationResult.Success
        // Stable Diffusion images come back at 512 wide, unlike the 1024 of the OpenAI path.
        assertEquals(512, result.generatedBitmap.width)
        assertTrue(server.requests.contains("POST /api/v6/realtime/img2img"))
        // img2img answers with a queued job, and the manager then fetches the result from a path
        // that ends with the job's identifier.
        assertTrue(server.requests.any { it.startsWith("POST /api/v6/realtime/fetch/") })
    }

    @Test
    fun dailyLimitAndNewDay() = runBlocking {
        // A limit of 1 lets the first call through and blocks the second.
        enable { it.copy(dailyLimit = 1, promptMode = PromptMode.NONE) }
        assertTrue(aiManager.generateAICaricature(photo()) {} is AIGenerationResult.Success)
        // DailyLimitExceeded is compared by value; both its fields are 1 here.
        assertEquals(AIGenerationResult.DailyLimitExceeded(1, 1), aiManager.generateAICaricature(photo()) {})

        // Saving a reset date in the past makes the next call start a new day, so usage resets
        // before that call counts as 1.
        aiManager.saveAISettings(aiManager.loadAISettings().copy(lastResetDate = "2000-01-01"))
        assertTrue(aiManager.generateAICaricature(photo()) {} is AIGenerationResult.Success)
        assertEquals(1, aiManager.loadAISettings().currentDayUsage)
    }

    @Test
    fun disabledAndErrors() = runBlocking {
        // Disabled settings return Disabled even though an OpenAI key is present.
        aiManager.saveAISettings(AISettings(enabled = false, openAiApiKey = "ok"))
        assertEquals(AIGenerationResult.Disabled, aiManager.generateAICaricature(photo()) {})

        // An empty OpenAI key yields an Error carrying that exact message.
        enable { it.copy(openAiApiKey = "") }
        val noKey = aiManager.generateAICaricature(photo()) {} as AIGenerationResult.Error
        assertEquals("OpenAI API 키가 설정되지 않았습니다", noKey.message)

        enable { it.copy(promptMode = PromptMode.NONE) }
        // With the server stopped, the request fails to connect and the Error message starts with
        // the connection-failure prefix.
        server.stop()
        val down = aiManager.generateAICaricature(photo()) {}
        assertTrue(down.toString(), down is AIGenerationResult.Error && down.message.startsWith("OpenAI 연결 실패"))
        // A failed generation leaves the day's usage at 0.
        assertEquals(0, aiManager.loadAISettings().currentDayUsage)
    }

    @Test
    fun promptSelectionModes() = runBlocking {
        // false asks for the cached templates if any; the forced reload is tested separately.
        assertTrue(aiManager.loadPromptTemplates(false))
        val base = AISettings(promptMode = PromptMode.SEQUENTIAL)
        // The server serves three prompts, so sequential mode walks them in order and wraps back
        // to the first on the fourth call.
        assertEquals(listOf("fun-1", "cute-1", "cute-2", "fun-1"), List(4) { aiManager.getNextClaudePrompt(base)!!.id })

        val random = base.copy(promptMode = PromptMode.RANDOM)
        val first = aiManager.getNextClaudePrompt(random)!!.id
        // RANDOM is asserted to return the same prompt on every later call of this manager, so its
        // first pick sticks.
        assertEquals(List(3) { first }, List(3) { aiManager.getNextClaudePrompt(random)!!.id })

        assertEquals("cute-2", aiManager.getNextClaudePrompt(base.copy(promptMode = PromptMode.FIXED, claudePromptId = "cute-2"))!!.id)
        assertEquals("cute", aiManager.getNextClaudePrompt(base.copy(promptMode = PromptMode.USER_SELECT, selectedCategory = "cute"))!!.category)
        assertNull(aiManager.getNextClaudePrompt(base.copy(promptMode = PromptMode.NONE)))
        // Categories come back as id-to-display-name pairs in the order the templates list them.
        assertEquals(listOf("fun" to "Fun", "cute" to "Cute"), aiManager.getAvailableCategories())
    }

    @Test
    fun promptTemplatesAreCachedUntilForcedOrCleared() = runBlocking {
        assertTrue(aiManager.loadPromptTemplates(false))
        // Changing the server's JSON after a load shows whether later loads fetch again.
        server.claudeJson = server.claudeJson.replace("Fun caricature", "Changed")
        // A new manager with force false still sees the old name, so the cache outlives one
        // AIManager instance.
        assertTrue(AIManager(context).loadPromptTemplates(false))
        assertEquals("Fun caricature", AIManager(context).getAllClaudePrompts().first().name)

        val edited = aiManager.getAllClaudePrompts().first().let { it.copy(prompt = it.prompt.copy(user = "edited")) }
        // An edit through one manager is visible to a new manager, so updates are stored in the
        // same cache.
        assertTrue(aiManager.updateClaudePrompt("fun-1", edited))
        assertEquals("edited", AIManager(context).getAllClaudePrompts().first().prompt.user)

        // A forced load refetches and replaces both the cached templates and the local edit.
        assertTrue(aiManager.loadPromptTemplates(true))
        assertEquals("Changed", aiManager.getAllClaudePrompts().first().name)
        aiManager.clearPromptCache()
        // clearPromptCache leaves no prompts until the next load.
        assertTrue(aiManager.getAllClaudePrompts().isEmpty())
    }

    @Test
    fun adminTests() = runBlocking {
        enable()
        // The admin DALL·E test reports success as a string starting with the check mark.
        assertTrue(aiManager.testGPTDalle().startsWith("✅"))
        val gpt = aiManager.testGPTImage1Multimodal(photo())
        assertTrue(gpt.message.contains("✅"))
        assertNotNull(gpt.bitmap)

        // The chosen SD model is expected to appear in the connection test's message.
        aiManager.setSDModel("toonyou")
        // The test expects the chosen template's text to be stored as sdFixedPrompt.
        aiManager.selectFixedPromptTemplate(2)
        // The connection test returns a Result of bitmap and message; getOrThrow fails the test on
        // an error.
        val (bitmap, message) = aiManager.testStableDiffusionConnectionWithImage().getOrThrow()
        assertEquals(512, bitmap.width)
        assertTrue(message, message.contains("toonyou"))
        assertTrue(aiManager.loadAISettings().sdFixedPrompt.startsWith("neat portrait"))
    }

    @Test
    fun geminiPostureAnalysisAndCorrectionImage() = runBlocking {
        // The Gemini key is stored in the preferences directly, not in AISettings.
        prefs.edit().putString("gemini_api_key", "gk").commit()
        // Two keypoints, so the server's reply is expected to mention 2 points along with the
        // frame size.
        val pose = """{"keypoints":[{"x":0.1,"y":0.2},{"x":0.3,"y":0.4}]}"""
        val text = aiManager.analyzePostureWithGemini(frame = photo(), poseData = pose, customPrompt = null)
        assertTrue(text, text.contains("64x48 image") && text.contains("2 points"))

        // The correction image takes the OpenAI path, which needs the enabled settings and keys.
        enable()
        assertEquals(1024, aiManager.generateCorrectionImage(photo())!!.width)
    }
}
