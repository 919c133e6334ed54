/*
 * Drives the video path through three screens under Robolectric: picking a video in the selection
 * screen, extracting frames in the analysis screen, then pose, coaching and guide generation in
 * the frame screen. Before each test, setUp passes the app and a content URI to startVideoFlow and
 * keeps the server it returns, which tearDown stops. The screens run in a fixed order, each
 * launched with the intent the previous screen started. Each stage's assertions therefore depend
 * on the earlier ones. Data passes between screens only through intent extras and the repository,
 * and each asynchronous step is awaited with awaitMain on a view-model or screen condition.
 */
package com.dratetia.smileprintauto.activity

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dratetia.smileprintauto.ai.AiServerStandIn
import com.dratetia.smileprintauto.database.repository.VideoAnalysisRepository
import com.dratetia.smileprintauto.video.awaitMain
import com.dratetia.smileprintauto.video.startVideoFlow
import com.dratetia.smileprintauto.viewmodel.FrameAnalysisViewModel
import com.dratetia.smileprintauto.viewmodel.VideoSelectionViewModel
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
import java.io.File

/**
 * Native graphics mode gives the Compose screens and the bitmaps real pixel drawing instead of the
 * legacy shadows, which the frame, pose and guide image steps rely on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoFlowTest {
    /**
     * An empty compose rule launches no activity itself; ActivityScenario starts each screen, and
     * the rule then finds whichever Compose content is showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The same URI is handed to startVideoFlow, returned as the picker's result data, and expected
     * back as the saved video's filePath and its list text.
     */
    private val videoUri = Uri.parse("content://media/external/video/media/42")
    /**
     * Assigned in setUp and stopped in tearDown, so every test runs against its own started
     * server.
     */
    private lateinit var server: AiServerStandIn

    @Before
    fun setUp() {
        server = startVideoFlow(app, videoUri)
    }

    @After
    fun tearDown() = server.stop()

    /** The latest start of [target] from [activity] (the picker's intent is started too). */
    private fun startedFor(activity: Activity, target: Class<*>): Intent? =
        generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component?.className == target.name }

    /**
     * One test covers all three screens because each screen's input intent is only produced by the
     * screen before it.
     */
    @Test
    fun pickedVideoIsSavedListedExtractedAnalysedAndCoached() {
        // Video selection: the system picker's video is saved, listed, and opens the analysis.
        lateinit var analysisIntent: Intent
        // Robolectric shows no system picker, so the click only records the picker intent, and the
        // result is delivered by hand inside onActivity.
        ActivityScenario.launch(VideoSelectionActivity::class.java).use { scenario ->
            compose.onNodeWithText("동영상 파일 선택").performClick()
            lateinit var vm: VideoSelectionViewModel
            // The ViewModelProvider on the live activity returns the same view model the screen
            // uses, so its recentVideos can be awaited after the scenario's callback returns.
            scenario.onActivity { activity ->
                vm = ViewModelProvider(activity)[VideoSelectionViewModel::class.java]
                val shadow = shadowOf(activity)
                // nextStartedActivityForResult removes the picker request from the shadow's queue;
                // receiveResult then answers that same intent with RESULT_OK and the URI as data,
                // as the system picker would.
                val picker = shadow.nextStartedActivityForResult
                assertEquals("video/*", picker.intent.type)
                shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(videoUri))
            }
            // Saving runs asynchronously, so the list row is checked only after the view model
            // holds a video whose filePath equals the URI string.
            awaitMain { vm.recentVideos.value.any { it.filePath == videoUri.toString() } }
            compose.onNodeWithText(videoUri.toString()).assertExists()
            // The selection screen starts the analysis screen on its own after saving; the intent
            // is captured while the scenario is still open and carried out of the use block.
            scenario.onActivity { analysisIntent = startedFor(it, VideoAnalysisActivity::class.java)!! }
        }
        assertEquals(VideoAnalysisActivity::class.java.name, analysisIntent.component!!.className)
        assertEquals(videoUri.toString(), analysisIntent.getStringExtra("video_uri"))
        // The default of -1 makes a missing extra fail the positive-id check, since a saved row's
        // id is positive.
        val videoId = analysisIntent.getLongExtra("video_id", -1)
        assertTrue(videoId > 0)

        // Video analysis: the range (first 10 s, here the whole 1 s) and 15 frames give 15 frames.
        var started: Intent? = null
        // The pose-extraction button is polled for by its content description because the screen
        // shows it only after loading the video.
        ActivityScenario.launch<VideoAnalysisActivity>(analysisIntent).use { scenario ->
            awaitMain { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("포즈 추출 (ML Kit)")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("포즈 추출 (ML Kit)").performClick()
            // Each poll waits for Compose to go idle before reading started activities; the elvis
            // keeps the first match, so a later poll cannot replace it with null.
            awaitMain { compose.waitForIdle(); scenario.onActivity { started = started ?: startedFor(it, FrameAnalysisActivity::class.java) }; started != null }
        }
        val frameIntent = started!!
        assertEquals(FrameAnalysisActivity::class.java.name, frameIntent.component!!.className)
        val frameIds = frameIntent.getLongArrayExtra("frame_ids")!!
        // frame_ids carries one saved row id per extracted frame; the first id is used below to
        // read the analysed frame back from the database.
        assertEquals(15, frameIds.size)
        assertEquals(videoId, frameIntent.getLongExtra("video_id", -1))

        // Frame analysis: pose over the frame, coaching from the Gemini stand-in saved with the
        // frame, the guide image, and the guide screen opened with it.
        lateinit var guideIntent: Intent
        ActivityScenario.launch<FrameAnalysisActivity>(frameIntent).use { scenario ->
            lateinit var vm: FrameAnalysisViewModel
            // The view model is taken from the running activity so its state flow can be polled
            // from the test thread.
            scenario.onActivity { vm = ViewModelProvider(it)[FrameAnalysisViewModel::class.java] }
            // The frame screen loads its frames from the passed ids asynchronously, so the buttons
            // are used only after all 15 are present.
            awaitMain { vm.state.value.frames.size == 15 }
            compose.onNodeWithText("포즈 분석").performClick()
            // Requiring both a result and a cleared isAnalyzing flag waits for the analysis to
            // finish, not just for a result field to be set.
            awaitMain { vm.state.value.moveNetResult != null && !vm.state.value.isAnalyzing }
            // MoveNet reports 17 body keypoints, and the coaching text checked next repeats that
            // count.
            assertEquals(17, vm.state.value.moveNetResult!!.keypoints.size)

            compose.onNodeWithText("AI 코칭").performClick()
            awaitMain { vm.state.value.geminiCoaching != null }
            val coaching = vm.state.value.geminiCoaching!!
            // The coaching text is passed as the assertion message so a failure shows what was
            // actually returned.
            assertTrue(coaching, coaching.contains("Pose data with 17 points was read."))
            compose.onNodeWithText(coaching).performScrollTo().assertExists()
            // Reading through a new repository checks that the coaching was stored with the frame,
            // not only held in the view model.
            val frame = runBlocking { VideoAnalysisRepository(app).extractedFrameDao.getById(frameIds[0]) }!!
            assertEquals(coaching, frame.geminiCoaching)

            compose.onNodeWithText("가이드 생성").performClick()
            awaitMain { vm.state.value.guideImagePath != null }
            // File.length is 0 for a missing file, so a positive length shows the guide image was
            // written and is not empty.
            assertTrue(File(vm.state.value.guideImagePath!!).length() > 0)
            // The button sits below the coaching text, so it is scrolled into view before the
            // click.
            compose.onNodeWithText("코칭 가이드 보기").performScrollTo().performClick()
            scenario.onActivity { guideIntent = startedFor(it, CoachingGuideActivity::class.java)!! }
        }
        assertEquals(CoachingGuideActivity::class.java.name, guideIntent.component!!.className)
        // The guide is named by the frame's id, so no other frame's guide at the same list position is overwritten.
        assertTrue(guideIntent.getStringExtra("guide_image_path")!!.endsWith("guide_${frameIds[0]}.jpg"))
    }
}
