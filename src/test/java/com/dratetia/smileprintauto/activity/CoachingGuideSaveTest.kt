/*
 * Launches CoachingGuideActivity on a small red JPEG in the app's files directory. It checks that
 * the 갤러리에 저장 button inserts one image into the MediaStore installed by TestMediaStore. The
 * install happens before the launch so the activity's insert lands there; rows holds the inserted
 * values and file(1) the written content. The button must be enabled, and after the click the
 * screen must show 갤러리에 저장됨.
 */
package com.dratetia.smileprintauto.activity

import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import com.dratetia.smileprintauto.video.TestMediaStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoachingGuideSaveTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun guideImageIsSavedToTheGallery() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val media = TestMediaStore.install()
        val guide = File(app.filesDir, "guide_test.jpg")
        // 40x30 pixels, so the saved image's width of 40 can be checked after decoding.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.JPEG, 90, guide.outputStream())

        // The intent carries the guide path plus a video id of 3 and a frame index of 1; only the
        // image at the path is checked afterwards.
        val intent = Intent(app, CoachingGuideActivity::class.java)
            .putExtra(CoachingGuideActivity.EXTRA_GUIDE_IMAGE_PATH, guide.absolutePath)
            .putExtra(CoachingGuideActivity.EXTRA_VIDEO_ID, 3L)
            .putExtra(CoachingGuideActivity.EXTRA_FRAME_INDEX, 1)
        ActivityScenario.launch<CoachingGuideActivity>(intent).use {
            compose.waitForIdle()
            compose.onNodeWithText("갤러리에 저장").assertIsEnabled().performClick()
            // Saving completes asynchronously, so waitUntil polls for up to 30 s until a row
            // appears.
            compose.waitUntil(30_000) { media.rows.isNotEmpty() }
            compose.onNodeWithText("갤러리에 저장됨").assertExists()
        }

        // single() fails if the click inserted more or fewer than one row.
        val row = media.rows.single()
        assertEquals("image/jpeg", row.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // The row must target Pictures/SmilePrint, the folder under the public pictures directory.
        assertEquals(Environment.DIRECTORY_PICTURES + "/SmilePrint", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // Decoding the first inserted item and finding width 40 shows that the guide image's own
        // pixels were written.
        val saved = BitmapFactory.decodeFile(media.file(1).absolutePath)
        assertEquals(40, saved.width)
    }
}
