package com.dratetia.smileprintauto

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminPostureAnalysisButtonTest {
    @get:Rule
    val rule = createAndroidComposeRule<AdminActivity>()

    @Test
    fun postureAnalysisButtonInTheAiSectionOpensPostureAnalysis() {
        rule.onNode(hasText("AI") and isSelectable()).performScrollTo().performClick()
        rule.onNodeWithText("자세 분석").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(PostureAnalysisActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component!!.className)
    }
}
