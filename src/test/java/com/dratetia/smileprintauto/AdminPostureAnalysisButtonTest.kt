/*
 * Checks that the 자세 분석 button in the admin screen's AI section launches PostureAnalysisActivity,
 * reading the started intent back from the activity's shadow instead of showing the new screen.
 */
package com.dratetia.smileprintauto

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminPostureAnalysisButtonTest : AdminScreen() {
    @Test
    fun postureAnalysisButtonInTheAiSectionOpensPostureAnalysis() {
        openSection("AI")
        rule.onNodeWithText("자세 분석").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(PostureAnalysisActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component!!.className)
    }
}
