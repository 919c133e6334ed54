/*
 * Reads a video URI string and a video id from the launching intent, passes them to the view model
 * and shows the analysis screen inside the app theme. If either extra is missing, the activity
 * closes before building any UI. When the screen reports extracted frames, it opens the frame
 * analysis activity with the same video id.
 */
package com.dratetia.smileprintauto.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.activity.ComponentActivity
import com.dratetia.smileprintauto.ui.theme.Wspi450Theme
import com.dratetia.smileprintauto.viewmodel.VideoAnalysisViewModel

class VideoAnalysisActivity : ComponentActivity() {

    companion object {
        const val EXTRA_VIDEO_URI = "video_uri"
        const val EXTRA_VIDEO_ID = "video_id"
        const val EXTRA_FRAME_IDS = "frame_ids"
    }

    /**
     * Created lazily by viewModels(), so the same instance is kept across configuration changes.
     */
    private val viewModel: VideoAnalysisViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val videoUriString = intent.getStringExtra(EXTRA_VIDEO_URI)
        // The default of -1 marks a missing extra, so a real id of -1 would also close the screen.
        val videoId = intent.getLongExtra(EXTRA_VIDEO_ID, -1L)

        // Returning after finish() keeps loadVideo and setContent from running without a video.
        if (videoUriString == null || videoId == -1L) {
            finish()
            return
        }

        val videoUri = Uri.parse(videoUriString)
        // Called before setContent, so the view model has the URI and id before the first
        // composition.
        viewModel.loadVideo(videoUri, videoId)

        setContent {
            Wspi450Theme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    VideoAnalysisScreen(
                        viewModel = viewModel,
                        onBack = { finish() },
                        onFramesExtracted = { frameIds ->
                            // 선택된 프레임들을 FrameAnalysisActivity로 전달
                            navigateToFrameAnalysis(videoId, frameIds)
                        }
                    )
                }
            }
        }
    }

    private fun navigateToFrameAnalysis(videoId: Long, frameIds: List<Long>) {
        val intent = Intent(this, FrameAnalysisActivity::class.java).apply {
            putExtra(EXTRA_VIDEO_ID, videoId)
            // The list is sent as a long array under the shared key, so the receiver must read it
            // back as a long array.
            putExtra(EXTRA_FRAME_IDS, frameIds.toLongArray())
        }
        startActivity(intent)
    }
}
