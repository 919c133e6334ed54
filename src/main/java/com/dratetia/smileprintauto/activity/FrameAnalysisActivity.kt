/*
 * Reads a video id and a frame id list from the launching intent, closes at once if either is
 * missing, and otherwise has the view model load those frames before showing the analysis screen.
 * The screen's back action finishes the activity, and its guide callback opens
 * CoachingGuideActivity with the guide image path, the same video id and the view model's current
 * frame index.
 */
package com.dratetia.smileprintauto.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.dratetia.smileprintauto.ui.theme.Wspi450Theme
import com.dratetia.smileprintauto.viewmodel.FrameAnalysisViewModel

class FrameAnalysisActivity : ComponentActivity() {

    private val viewModel: FrameAnalysisViewModel by viewModels()

    /**
     * Callers must put the video id as a Long and the frame ids as a LongArray under these keys.
     */
    companion object {
        const val EXTRA_VIDEO_ID = "video_id"
        const val EXTRA_FRAME_IDS = "frame_ids"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // インテントから分析対象のデータを取得
        val videoId = intent.getLongExtra(EXTRA_VIDEO_ID, -1L)
        val frameIds = intent.getLongArrayExtra(EXTRA_FRAME_IDS)?.toList() ?: emptyList()

        // -1 is the default when the video id extra is absent; an absent or empty frame array also
        // ends the activity here.
        if (videoId == -1L || frameIds.isEmpty()) {
            finish()
            return
        }

        // 分析データを読み込み
        viewModel.loadFrames(videoId, frameIds)

        setContent {
            Wspi450Theme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    FrameAnalysisScreen(
                        viewModel = viewModel,
                        onBackClick = { finish() },
                        onNavigateToCoachingGuide = { guideImagePath ->
                            // コーチング指南画面へ遷移
                            navigateToCoachingGuide(guideImagePath, videoId)
                        }
                    )
                }
            }
        }
    }

    private fun navigateToCoachingGuide(guideImagePath: String, videoId: Long) {
        // CoachingGuideActivityに遷移し、ガイド画像・動画ID・現在のフレーム位置を渡す
        val intent = Intent(this,
            com.dratetia.smileprintauto.activity.CoachingGuideActivity::class.java)
        intent.putExtra("guide_image_path", guideImagePath)
        intent.putExtra("video_id", videoId)
        // Read at click time, so it is the index held in state when the guide is opened.
        intent.putExtra("frame_index", viewModel.state.value.currentFrameIndex)
        startActivity(intent)
    }
}
