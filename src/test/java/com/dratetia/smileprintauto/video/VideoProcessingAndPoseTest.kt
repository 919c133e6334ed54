package com.dratetia.smileprintauto.video

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
    private val uri = Uri.parse("content://media/external/video/media/7")

    @Test
    fun rangeAndCountGiveThatManyFramesAndMetadata() = runBlocking {
        TestVideo.register(app, uri)
        val manager = VideoProcessingManager(app)

        val metadata = manager.getVideoMetadata(uri)!!
        assertEquals(1000L, metadata.duration)
        assertEquals(64, metadata.width)
        assertEquals(30f, metadata.frameRate, 0.01f)

        val frames = manager.extractFramesWithMode(uri, 200, 800, 7, FrameExtractionMode.DETAILED)
        assertEquals(7, frames.size)
        // The last frame is the one at 800 ms: the figure has walked to its place at that time.
        val left = TestVideo.figureBox(800)[0]
        assertEquals(Color.WHITE, frames.last().getPixel(left - 1, 20))
        assertTrue(frames.last().getPixel(left + 1, 20) != Color.WHITE)
    }

    @Test
    fun unknownVideoHasNoMetadataAndNoFrames() = runBlocking {
        val manager = VideoProcessingManager(app)
        val other = Uri.parse("content://media/external/video/media/404")
        assertNull(manager.getVideoMetadata(other))
        assertTrue(manager.extractFramesWithMode(other, 0, 100, 3, FrameExtractionMode.NORMAL).isEmpty())
    }

    @Test
    fun poseOfAFrameHas17KeypointsInsideTheFigure() = runBlocking {
        val manager = PoseDetectionManager(app)
        assertTrue(manager.initialize())

        val pose = manager.detectPose(TestVideo.frameAt(500))!!
        assertEquals(17, pose.keypoints.size)
        assertEquals((0..16).toList(), pose.keypoints.map { it.id })
        assertEquals("left_shoulder", pose.keypoints[5].name)
        val (l, t, r, b) = TestVideo.figureBox(500).toList()
        pose.keypoints.forEach { kp ->
            assertTrue("x of ${kp.name}", kp.x * TestVideo.WIDTH in (l - 1f)..(r + 1f))
            assertTrue("y of ${kp.name}", kp.y * TestVideo.HEIGHT in (t - 1f)..(b + 1f))
        }
        // The nose is above the ankles (y grows downwards).
        assertTrue(pose.keypoints[0].y < pose.keypoints[15].y)
        assertTrue(pose.confidence > 0.5f)
    }
}
