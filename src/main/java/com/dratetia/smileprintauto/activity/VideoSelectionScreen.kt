/*
 * Lists recently used videos and offers a button to pick a new file, with two ways into analysis.
 * Tapping a recent card passes its VideoInfo to onStartAnalysis. Picking a file is started by
 * onSelectVideoClick, and the screen moves to analysis by itself once the view model publishes the
 * new video's id and Uri in newlySelectedVideo. All three view model flows are collected as
 * Compose state.
 */
package com.dratetia.smileprintauto.activity

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetia.smileprintauto.database.entity.VideoInfo
import com.dratetia.smileprintauto.viewmodel.VideoSelectionViewModel

/**
 * 동영상 선택 화면: 파일 선택 버튼과 최근 동영상 목록
 */
@Composable
fun VideoSelectionScreen(
    viewModel: VideoSelectionViewModel,
    onSelectVideoClick: () -> Unit,
    onStartAnalysis: (VideoInfo) -> Unit,
    onNavigateToAnalysis: (Long, Uri) -> Unit
) {
    val recentVideos by viewModel.recentVideos.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val newlySelectedVideo by viewModel.newlySelectedVideo.collectAsState()

    // 파일 선택기에서 고른 동영상이 저장되면 분석 화면으로 이동
    LaunchedEffect(newlySelectedVideo) {
        // The value is destructured into the stored video id and its Uri, which
        // onNavigateToAnalysis receives as they are.
        newlySelectedVideo?.let { (videoId, uri) -> onNavigateToAnalysis(videoId, uri) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("동영상 선택", style = MaterialTheme.typography.headlineSmall)
        Button(onClick = onSelectVideoClick, modifier = Modifier.fillMaxWidth()) {
            Text("동영상 파일 선택")
        }
        if (isLoading) {
            CircularProgressIndicator()
        }
        Text("최근 동영상 (${recentVideos.size})", style = MaterialTheme.typography.titleMedium)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying items by videoId keeps each card's identity stable when the list is reordered
            // or refreshed.
            items(recentVideos, key = { it.videoId }) { video ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onStartAnalysis(video) }
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(video.fileName, style = MaterialTheme.typography.bodyLarge)
                        Text(video.filePath, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
