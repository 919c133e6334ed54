package com.dratetia.smileprintauto

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** The admin screen, and the steps the tests take on it. */
abstract class AdminScreen {
    // Effects run on the main thread as in the app (the test default resumes them on the IO thread
    // that finished, where the screen's toasts can't be shown).
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule<AdminActivity>(effectContext = kotlinx.coroutines.Dispatchers.Main)

    protected val context: Context = ApplicationProvider.getApplicationContext()
    protected val prefs get() = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)

    protected fun openSection(title: String) {
        rule.onNode(hasText(title) and isSelectable()).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /** Runs the main looper (where the screen's coroutines resume) until the condition holds. */
    protected fun waitFor(timeoutMs: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(50)
        }
    }
}
