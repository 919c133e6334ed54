package com.dratetia.smileprintauto.video

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoProcessingAndPoseTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun unknownVideoHasNoMetadataAndNoFrames() = runBlocking {
        val manager = VideoProcessingManager(app)
        val other = Uri.parse("content://media/external/video/media/404")
        assertNull(manager.getVideoMetadata(other))
        assertTrue(manager.extractFramesWithMode(other, 0, 100, 3, FrameExtractionMode.NORMAL).isEmpty())
    }
}
