/*
 * Tests PromptEditorActivity's two editors, the posture-analysis prompt and the correction-image
 * prompt. Each has its own text field and its own 저장 and 기본값으로 buttons, matched by index 0 and 1.
 * Results are checked through a PromptManager on the application context, so the assertions read
 * what was persisted, alongside the labels the screen shows.
 */
package com.dratetia.smileprintauto

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dratetia.smileprintauto.utils.PromptManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PromptEditorTest {
    @get:Rule
    val compose = createAndroidComposeRule<PromptEditorActivity>()

    /**
     * A getter, so each use builds a new PromptManager and reads whatever the editor saved.
     */
    private val prompts get() = PromptManager(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun savedPromptIsTheOneFormattedAndResetBringsBackTheDefault() {
        val postureField = compose.onAllNodes(hasSetTextAction())[0]
        // The {pose_data} placeholder is kept so the formatted result shows where the pose data is
        // substituted.
        postureField.performTextReplacement("척추만 봐주세요: {pose_data}")
        compose.onAllNodesWithText("저장")[0].performClick()

        // With {"k": 1} as pose data, only the saved template, not the default, yields this exact
        // string.
        assertEquals("척추만 봐주세요: {\"k\": 1}", prompts.formatPostureAnalysisPrompt("{\"k\": 1}"))
        compose.onAllNodesWithText("자세 분석 프롬프트 (사용자 지정)")[0].assertExists()

        compose.onAllNodesWithText("기본값으로")[0].performClick()
        // Reset clears the customized flag as well as restoring the text.
        assertFalse(prompts.isPostureAnalysisPromptCustomized())
        assertEquals(PromptManager.DEFAULT_POSTURE_ANALYSIS_PROMPT, prompts.getPostureAnalysisPrompt())
        compose.onAllNodesWithText(PromptManager.DEFAULT_POSTURE_ANALYSIS_PROMPT)[0].assertExists()
    }

    @Test
    fun correctionPromptSavesAndResetsOnItsOwn() {
        // The second field is scrolled to first because it may lie below the visible area.
        compose.onAllNodes(hasSetTextAction())[1].performScrollTo().performTextReplacement("어깨를 펴 주세요")
        compose.onAllNodesWithText("저장")[1].performScrollTo().performClick()
        assertEquals("어깨를 펴 주세요", prompts.getCorrectionImagePrompt())
        // Saving the correction prompt leaves the posture prompt uncustomized, so the two prompts
        // are stored separately.
        assertFalse(prompts.isPostureAnalysisPromptCustomized())

        compose.onAllNodesWithText("기본값으로")[1].performScrollTo().performClick()
        assertEquals(PromptManager.DEFAULT_CORRECTION_IMAGE_PROMPT, prompts.getCorrectionImagePrompt())
    }
}
