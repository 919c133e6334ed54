/*
 * Shows a horizontal strip of video frames sampled evenly between a start and an end time, each
 * labeled with its time and clickable to seek. A LaunchedEffect decodes the frames on the IO
 * dispatcher with MediaMetadataRetriever and appends each (time, bitmap) pair on the main thread
 * to a snapshot state list, so the row recomposes as frames arrive. formatDuration makes each
 * label.
 */
package com.dratetia.smileprintauto.video.composables

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 비디오 프레임 썸네일 갤러리
 *
 * @param videoUri 비디오 URI
 * @param startMs 시작 시간 (ms)
 * @param endMs 종료 시간 (ms)
 * @param frameCount 추출할 프레임 개수
 * @param currentPosition 현재 재생 위치 (ms)
 * @param onThumbnailClick 썸네일 클릭 시 이동할 위치 콜백 (ms)
 * @param visible 표시 여부
 */
@Composable
fun FrameThumbnailGallery(
    videoUri: Uri?,
    startMs: Long,
    endMs: Long,
    frameCount: Int,
    currentPosition: Long,
    onThumbnailClick: (Long) -> Unit,
    visible: Boolean
) {
    val context = LocalContext.current
    // Keyed remember gives a fresh empty list whenever the URI, range or frame count changes.
    val thumbnails = remember(videoUri, startMs, endMs, frameCount) {
        mutableStateListOf<Pair<Long, Bitmap?>>()
    }

    // 썸네일 로드 (백그라운드에서)
    LaunchedEffect(videoUri, startMs, endMs, frameCount, visible) {
        // Because visible is an effect key, hiding cancels any running extraction and returns here
        // while keeping the list, and showing again restarts the effect.
        if (videoUri == null || !visible) return@LaunchedEffect

        // Without this clear, a restart with unchanged keys would append duplicates after the
        // pairs already loaded.
        thumbnails.clear()

        withContext(Dispatchers.IO) {
            val retriever = android.media.MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, videoUri)

                // Example: start 0, end 9000 and count 4 give interval 3000, so the times are 0,
                // 3000, 6000 and 9000. Integer division drops any remainder, so the last time can
                // fall short of endMs. A count of 1 samples only startMs.
                val interval = if (frameCount > 1) (endMs - startMs) / (frameCount - 1) else 0L

                for (i in 0 until frameCount) {
                    val timeMs = startMs + (i * interval)
                    // The retriever takes microseconds. CLOSEST_SYNC returns the nearest sync
                    // frame, so the image can differ from timeMs. A null result is still stored.
                    val bitmap = retriever.getFrameAtTime(
                        timeMs * 1000, // microseconds
                        android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                    )

                    // The snapshot list is only changed on the main thread.
                    withContext(Dispatchers.Main) {
                        thumbnails.add(timeMs to bitmap)
                    }
                }
            } catch (e: Exception) {
                // Any exception ends extraction, and pairs already added stay shown.
                android.util.Log.e("FrameThumbnailGallery", "Error extracting thumbnails", e)
            } finally {
                retriever.release()
            }
        }
    }

    if (!visible || thumbnails.isEmpty()) return

    // 썸네일 갤러리
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(100.dp)
            .background(Color.Black.copy(alpha = 0.8f))
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A thumbnail counts as passed once currentPosition reaches its sample time.
        items(thumbnails.size) { index ->
            val (timeMs, bitmap) = thumbnails[index]
            // 이미 재생된 위치의 썸네일은 흐리게 표시
            val isPassed = currentPosition >= timeMs
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .clickable { onThumbnailClick(timeMs) },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A pair without a bitmap shows only its time label.
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.weight(1f),
                        contentScale = ContentScale.Crop,
                        alpha = if (isPassed) 0.5f else 1f
                    )
                }
                Text(
                    text = formatDuration(timeMs),
                    color = Color.White,
                    fontSize = 10.sp
                )
            }
        }
    }
}

/**
 * 시간 포맷 (ms -> mm:ss)
 */
private fun formatDuration(ms: Long): String {
    // Example: 125000 ms gives 125 seconds, which is 2 minutes and 5 seconds, formatted as
    // "02:05". Minutes are not wrapped into hours, so 3600000 gives "60:00".
    val seconds = ms / 1000
    val minutes = seconds / 60
    val remainingSeconds = seconds % 60
    return String.format("%02d:%02d", minutes, remainingSeconds)
}
