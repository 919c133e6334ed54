package com.dratetia.smileprintauto.ui.screens.components

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * AI 캐리커처 미리보기 다이얼로그: 닫기 / 다시 찍기 / 인쇄 (인쇄는 coroutineScope에서 실행)
 */
@Composable
fun AIPreviewDialog(
    context: Context,
    coroutineScope: CoroutineScope,
    aiPreviewBitmap: Bitmap?,
    onDismiss: () -> Unit,
    onRetake: () -> Unit,
    onUseImage: suspend () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("AI 캐리커처 미리보기") },
        text = {
            aiPreviewBitmap?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = "AI Generated Preview",
                    modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp),
                    contentScale = ContentScale.Fit
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { coroutineScope.launch { onUseImage() } }) { Text("인쇄") }
        },
        dismissButton = {
            Row {
                TextButton(onClick = onRetake) { Text("다시 찍기") }
                TextButton(onClick = onDismiss) { Text("닫기") }
            }
        }
    )
}
