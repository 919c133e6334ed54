/*
 * Shows a coaching guide image. The activity reads an image path, a video id and a frame index
 * from the launching Intent and passes them to CoachingGuideViewModel. It then draws
 * CoachingGuideScreen inside Wspi450Theme. The activity closes at once when no path is given. The
 * back action finishes the activity, and the save action calls the view model's saveToGallery.
 */
package com.dratetia.smileprintauto.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.dratetia.smileprintauto.ui.theme.Wspi450Theme
import com.dratetia.smileprintauto.viewmodel.CoachingGuideViewModel

class CoachingGuideActivity : ComponentActivity() {

    companion object {
        const val EXTRA_GUIDE_IMAGE_PATH = "guide_image_path"
        const val EXTRA_VIDEO_ID = "video_id"
        const val EXTRA_FRAME_INDEX = "frame_index"
    }

    private val viewModel: CoachingGuideViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get data from Intent
        val guideImagePath = intent.getStringExtra(EXTRA_GUIDE_IMAGE_PATH)
        // A missing id or index arrives as -1 and is passed on to loadGuideImage unchanged,
        // because only the path is required.
        val videoId = intent.getLongExtra(EXTRA_VIDEO_ID, -1L)
        val frameIndex = intent.getIntExtra(EXTRA_FRAME_INDEX, -1)

        if (guideImagePath == null) {
            finish()
            return
        }

        // Loading is requested before setContent, so the first composition already follows it.
        // onCreate runs again on recreation, so the same load is requested again on the view model
        // that viewModels() kept.
        viewModel.loadGuideImage(guideImagePath, videoId, frameIndex)

        setContent {
            Wspi450Theme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    CoachingGuideScreen(
                        viewModel = viewModel,
                        onBack = {
                            finish()
                        },
                        onSaveToLibrary = {
                            viewModel.saveToGallery()
                        }
                    )
                }
            }
        }
    }
}
