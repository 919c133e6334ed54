/*
 * Hosts a Compose screen for choosing a video and hands the choice to VideoAnalysisActivity. The
 * system content picker, filtered to video MIME types, passes the picked Uri to the view model.
 * Two screen callbacks lead to the same navigateToVideoAnalysis Intent: one for a selected
 * videoInfo, one for an id and Uri pair the screen supplies. Recent videos are requested once,
 * after the content is set.
 */
package com.dratetia.smileprintauto.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.dratetia.smileprintauto.ui.theme.Wspi450Theme
import com.dratetia.smileprintauto.viewmodel.VideoSelectionViewModel

/**
 * 影片選擇 Activity
 *
 * 功能：
 * 1. 選擇影片檔案
 * 2. 顯示最近使用的影片
 * 3. 跳轉到影片分析頁面（VideoAnalysisActivity）
 */
class VideoSelectionActivity : ComponentActivity() {

    /**
     * The viewModels delegate creates the view model lazily on first access and keeps it for the
     * activity's lifetime, including across configuration changes.
     */
    private val viewModel: VideoSelectionViewModel by viewModels()

    /**
     * Registering as a property initializer runs before the activity is created, which the result
     * API requires. A cancelled pick returns null and is ignored.
     */
    private val videoPickerLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { viewModel.onVideoSelected(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            Wspi450Theme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    VideoSelectionScreen(
                        viewModel = viewModel,
                        onSelectVideoClick = {
                            videoPickerLauncher.launch("video/*")
                        },
                        onStartAnalysis = { videoInfo ->
                            val uri = Uri.parse(videoInfo.filePath)
                            navigateToVideoAnalysis(uri, videoInfo.videoId)
                        },
                        onNavigateToAnalysis = { videoId, uri ->
                            navigateToVideoAnalysis(uri, videoId)
                        }
                    )
                }
            }
        }

        // 初始化時載入最近影片列表
        viewModel.loadRecentVideos()
    }

    /**
     * 跳轉到影片分析頁面（VideoAnalysisActivity）
     */
    private fun navigateToVideoAnalysis(videoUri: Uri, videoId: Long) {
        val intent = Intent(this, VideoAnalysisActivity::class.java).apply {
            // The Uri travels as a String, so the receiver must read it with getStringExtra and
            // parse it again. The id must be read with getLongExtra.
            putExtra(EXTRA_VIDEO_URI, videoUri.toString())
            putExtra(EXTRA_VIDEO_ID, videoId)
        }
        startActivity(intent)
    }

    /**
     * These keys are the only contract with the receiving activity, so both sides must use the
     * same values.
     */
    companion object {
        const val EXTRA_VIDEO_URI = "video_uri"
        const val EXTRA_VIDEO_ID = "video_id"
    }
}
