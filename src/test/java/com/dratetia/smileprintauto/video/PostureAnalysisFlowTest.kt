/*
 * Drives PostureAnalysisActivity end to end under Robolectric: a video picked through the system
 * picker, a time range and frame count, frame extraction, pose analysis, coaching text from
 * AiServerStandIn, and correction images paid for with points. setUp calls startVideoFlow to
 * register the test video and start the server, then saves the AI settings. PromptEditorActivity
 * is driven on its own to change or reset the coaching prompt. The view model is read through
 * ViewModelProvider so its state can be awaited and checked, and stored rows are read back through
 * VideoAnalysisRepository and PointsRepository. The points database is not reset here, so balances
 * carry over between tests.
 */
package com.dratetia.smileprintauto.video

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dratetia.smileprintauto.PostureAnalysisActivity
import com.dratetia.smileprintauto.PromptEditorActivity
import com.dratetia.smileprintauto.ai.AIManager
import com.dratetia.smileprintauto.ai.AISettings
import com.dratetia.smileprintauto.ai.AiServerStandIn
import com.dratetia.smileprintauto.database.repository.VideoAnalysisRepository
import com.dratetia.smileprintauto.repository.PointsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PostureAnalysisFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The URI that startVideoFlow registers as TestVideo, so the metadata shadow reports its 1000
     * ms duration and serves its frames.
     */
    private val videoUri = Uri.parse("content://media/external/video/media/21")
    private lateinit var server: AiServerStandIn

    @Before
    fun setUp() {
        server = startVideoFlow(app, videoUri)
        // Saved after startVideoFlow has filled AppSettings, with AI switched on and an API key
        // set.
        AIManager(app).saveAISettings(AISettings(enabled = true, openAiApiKey = "ok"))
    }

    @After
    fun tearDown() = server.stop()

    private fun editPrompt(newText: String?) {
        // use closes the editor when the block ends, so the saved or reset prompt is in place
        // before the next activity launches.
        ActivityScenario.launch(PromptEditorActivity::class.java).use {
            if (newText != null) {
                // Replaces the whole text of the first field that accepts text input.
                compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(newText)
                compose.onAllNodesWithText("저장")[0].performClick()
            } else {
                // null means reset: press the default-value button instead of typing.
                compose.onAllNodesWithText("기본값으로")[0].performClick()
            }
        }
    }

    private fun vm(scenario: ActivityScenario<PostureAnalysisActivity>): PostureAnalysisViewModel {
        lateinit var vm: PostureAnalysisViewModel
        // The provider is keyed on the activity, so it returns the same view model the activity
        // uses.
        scenario.onActivity { vm = ViewModelProvider(it)[PostureAnalysisViewModel::class.java] }
        return vm
    }

    /** Picks the test video with the system picker, a 100..700 ms range and 7 frames, and extracts. */
    private fun pickAndExtract(scenario: ActivityScenario<PostureAnalysisActivity>, vm: PostureAnalysisViewModel) {
        compose.onNodeWithText("동영상 선택").performClick()
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            val picker = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            assertEquals("video/*", picker.intent.type)
            shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(videoUri))
        }
        // The view model moves to the range step asynchronously, so the main looper is run until
        // it does.
        awaitMain { vm.state.value.currentStep == AnalysisStep.SELECT_RANGE }
        assertEquals(1000L, vm.state.value.videoMetadata!!.duration)

        // Called directly on the view model rather than through the range control: 100 to 700 ms
        // of the 1000 ms video.
        vm.onRangeSelected(100, 700)
        // Three presses of the decrease button must leave the count at 7, which the "7F" label
        // confirms.
        repeat(3) { compose.onNodeWithContentDescription("프레임 감소").performClick() }
        compose.onNodeWithText("7F").assertExists()
        compose.onNodeWithText("범위 확정").performScrollTo().performClick()
        awaitMain { vm.state.value.currentStep == AnalysisStep.SELECT_FRAMES }
    }

    @Test
    fun postureFlowWithEditedPromptAndCorrectionImagesPaidWithPoints() {
        editPrompt("척추만 봐주세요: {pose_data}")

        ActivityScenario.launch(PostureAnalysisActivity::class.java).use { scenario ->
            val vm = vm(scenario)
            pickAndExtract(scenario, vm)
            val state = vm.state.value
            // Seven frames, each with its own analysis ID, and all of indices 0..6 selected for
            // analysis by default.
            assertEquals(7, state.extractedFrames.size)
            assertEquals(7, state.extractedFrameAnalysisIds.toSet().size)
            assertEquals((0..6).toSet(), state.selectedFramesForAnalysis)

            // MoveNet on the middle frame (400 ms), then the coaching from the Gemini stand-in.
            compose.onNodeWithText("분석 시작").performScrollTo().performClick()
            awaitMain { vm.state.value.currentStep == AnalysisStep.SHOW_RESULTS }
            // The pose result carries 17 keypoints.
            assertEquals(17, vm.state.value.poseData!!.keypoints.size)

            compose.onNodeWithText("AI 코칭").performScrollTo().performClick()
            // The check throws with the view model's error text as soon as an error appears,
            // instead of waiting out awaitMain's 20 seconds.
            awaitMain { check(vm.state.value.errorMessage == null) { vm.state.value.errorMessage!! }; vm.state.value.geminiAnalysisResult != null }
            val coaching = vm.state.value.geminiAnalysisResult!!
            // The server's reply quotes the request text, so the edited prompt shows up in the
            // coaching.
            assertTrue(coaching, coaching.contains("The request asked: 척추만 봐주세요"))
            assertTrue(coaching, coaching.contains("Pose data with 17 points was read."))
            val saved = runBlocking { VideoAnalysisRepository(app).getAnalysesByVideo(vm.state.value.currentVideoId!!).first() }
            // Index 3 is the middle of frames 0..6. The coaching must be stored on that frame's
            // analysis row, and single fails if no row or more than one row matches.
            assertEquals(coaching, saved.single { it.analysisId == state.extractedFrameAnalysisIds[3] }.coachingContent)

            // Two frames picked for correction images: 100 points each.
            val before = vm.state.value.userPoints
            // The first two toggles select frames 0 and 1, as the keys checked below confirm.
            compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
            compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
            // The 200P label is 2 frames x 100 points.
            compose.onNodeWithText("교정 이미지 생성 (200P)").performScrollTo().performClick()
            awaitMain { vm.state.value.correctionImages.size == 2 && !vm.state.value.isGeneratingImage }
            assertEquals(setOf(0, 1), vm.state.value.correctionImages.keys)
            // The view model's balance and the stored balance both fall by exactly 200, and the
            // server gets one edits request per image.
            assertEquals(before - 200, vm.state.value.userPoints)
            assertEquals(before - 200, runBlocking { PointsRepository(app).getUserPoints().points })
            assertEquals(2, server.requests.count { it.endsWith("/v1/images/edits") })
        }

        // Reset in the editor: the next coaching asks with the default prompt again.
        editPrompt(null)
        // A new launch gives a new view model, which reads the prompt as reset.
        ActivityScenario.launch(PostureAnalysisActivity::class.java).use { scenario ->
            val vm = vm(scenario)
            pickAndExtract(scenario, vm)
            compose.onNodeWithText("분석 시작").performScrollTo().performClick()
            awaitMain { vm.state.value.currentStep == AnalysisStep.SHOW_RESULTS }
            compose.onNodeWithText("AI 코칭").performScrollTo().performClick()
            awaitMain { vm.state.value.geminiAnalysisResult != null }
            // The default prompt text is what the server quotes this time.
            assertTrue(vm.state.value.geminiAnalysisResult!!.contains("The request asked: 이 이미지의 자세를 분석해주세요."))
        }
    }

    @Test
    fun poseIsAnalysedOnTheFrameTheUserSelected() {
        ActivityScenario.launch(PostureAnalysisActivity::class.java).use { scenario ->
            val vm = vm(scenario)
            pickAndExtract(scenario, vm)
            // Clears the selection, then selects only the frame labelled 2.
            compose.onNodeWithText("전체 해제").performClick()
            compose.onNodeWithContentDescription("프레임 2").performScrollTo().performClick()
            compose.onNodeWithText("분석 시작").performScrollTo().performClick()
            awaitMain { vm.state.value.currentStep == AnalysisStep.SHOW_RESULTS }

            val second = vm.state.value.extractedFrameAnalysisIds[1]
            val saved = runBlocking { VideoAnalysisRepository(app).getAnalysesByVideo(vm.state.value.currentVideoId!!).first() }
            // Labels count from 1, so "프레임 2" is index 1, and its saved row must carry a pose
            // result.
            assertTrue(saved.single { it.analysisId == second }.movenetResult != null)
        }
    }

    @Test
    fun tooFewPointsMakeNoCorrectionImageAndShowTheMessage() {
        // Leave 100 points (the points database may hold an earlier test's balance).
        runBlocking { PointsRepository(app).run { usePoints(getUserPoints().points - 100, "test") } }
        ActivityScenario.launch(PostureAnalysisActivity::class.java).use { scenario ->
            val vm = vm(scenario)
            // The view model loads the balance asynchronously, so the test waits for 100 before
            // starting the flow.
            awaitMain { vm.state.value.userPoints == 100 }
            pickAndExtract(scenario, vm)
            compose.onNodeWithText("분석 시작").performScrollTo().performClick()
            awaitMain { vm.state.value.currentStep == AnalysisStep.SHOW_RESULTS }

            compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
            compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
            compose.onNodeWithText("교정 이미지 생성 (200P)").performScrollTo().performClick()
            // Two frames need 200 points against 100 held, so the request is refused with this
            // message.
            awaitMain { vm.state.value.errorMessage != null }
            compose.onNodeWithText("포인트가 부족합니다. (필요: 200, 보유: 100)").performScrollTo().assertExists()
            assertTrue(vm.state.value.correctionImages.isEmpty())
            assertEquals(100, runBlocking { PointsRepository(app).getUserPoints().points })
            // The refusal comes before any server call: no edits request, no images, and the
            // balance stays at 100.
            assertTrue(server.requests.none { it.endsWith("/v1/images/edits") })
        }
    }
}
