/*
 * Shows the coaching guide image held in viewModel.state together with a button to save it to the
 * gallery. The screen keeps no state of its own: it reads isLoading, guideImage, isSaved and
 * errorMessage, and passes back navigation and saving to the caller through onBack and
 * onSaveToLibrary.
 */
package com.dratetia.smileprintauto.activity

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.dratetia.smileprintauto.viewmodel.CoachingGuideViewModel

/**
 * 코칭 가이드 화면: 가이드 이미지와 갤러리 저장
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CoachingGuideScreen(
    viewModel: CoachingGuideViewModel,
    onBack: () -> Unit,
    onSaveToLibrary: () -> Unit
) {
    // collectAsState recomposes the screen on every new state value, so each flag below always
    // reflects the latest emission.
    val state by viewModel.state.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("코칭 가이드") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "뒤로가기")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The spinner is not exclusive with the image or the error, so all three can appear at
            // once while a new load runs.
            if (state.isLoading) {
                CircularProgressIndicator()
            }
            // weight(1f, fill = false) lets a tall image shrink to the space that is left, so the
            // save button and the error text stay on screen.
            state.guideImage?.let { image ->
                Image(
                    bitmap = image.asImageBitmap(),
                    contentDescription = "코칭 가이드 이미지",
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false),
                    contentScale = ContentScale.Fit
                )
            }
            // Saving is possible only once an image exists and until isSaved turns true, which
            // also switches the label below.
            Button(
                onClick = onSaveToLibrary,
                enabled = state.guideImage != null && !state.isSaved,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (state.isSaved) "갤러리에 저장됨" else "갤러리에 저장")
            }
            // The error line is independent of isLoading and isSaved, so it stays visible until
            // the state clears errorMessage.
            state.errorMessage?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
