/*
 * Shows the captured photo, or the AI image once it exists, above two rows of action buttons
 * inside a vertically scrolling column. The composable keeps no state of its own. Every bitmap and
 * flag comes from the caller, and each button either forwards to a caller callback or works
 * directly through the given Context and a Toast. One test, "AI generated and progressive bitmap
 * present", decides which image is shown, whether preview is enabled and which bitmap gets saved,
 * so those three stay in step.
 */
package com.dratetia.smileprintauto.ui.screens.components

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.dratetia.smileprintauto.utils.saveImageToGallery
import kotlinx.coroutines.CoroutineScope

/**
 * Either a non-null connectedPrinter or printerConnected set to true counts as connected for the
 * printer buttons. While isPrinting is true, both printer buttons are disabled.
 */
@Composable
fun CapturedImageView(
    context: Context,
    coroutineScope: CoroutineScope,
    capturedImage: Bitmap?,
    progressiveImageBitmap: Bitmap?,
    isAIGenerated: Boolean,
    connectedPrinter: BluetoothDevice?,
    printerConnected: Boolean = false,
    isPrinting: Boolean,
    showGallerySaveButton: Boolean,
    showPreviewButton: Boolean,
    aiSettingsShowPreview: Boolean,
    onRetake: () -> Unit,
    onPrint: () -> Unit,
    onDirectPrint: () -> Unit,
    onPreview: () -> Unit,
    onSaveToGallery: (Bitmap) -> Unit
) {
    // 스크롤이 가능한 컨테이너
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        // 이미지 컨테이너
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // 표시할 이미지 결정
            val displayBitmap = if (isAIGenerated && progressiveImageBitmap != null) {
                // The progressive bitmap wins only when isAIGenerated is true and the bitmap is
                // non-null. For example, isAIGenerated true with no bitmap yet still shows the
                // captured photo.
                progressiveImageBitmap
            } else {
                capturedImage
            }

            // When both bitmaps are null, nothing is drawn, the box stays empty and only the
            // buttons remain.
            displayBitmap?.let {
                // ContentScale.Fit keeps the whole bitmap visible at its aspect ratio inside the
                // box, leaving empty bands rather than cropping.
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = "Display Image",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }

        // 컨트롤 버튼들
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // 첫째 줄: 촬영다시 / 직접인쇄 / AI이미지
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // 촬영다시 버튼
                Button(
                    onClick = onRetake,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.secondary
                    )
                ) {
                    // The retake button appears in every state, so the user can always go back to
                    // the camera.
                    Text("다시 찍기")
                }

                // 직접인쇄 버튼과 AI이미지 버튼 (프린터가 연결된 경우에만 표시)
                if (connectedPrinter != null || printerConnected) {
                    // All buttons in this row use weight 1f. With a printer connected, the row
                    // splits into three equal widths; without one, the retake button fills the row
                    // alone.
                    Button(
                        onClick = onDirectPrint,
                        modifier = Modifier.weight(1f),
                        enabled = !isPrinting,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary
                        )
                    ) {
                        Text("직접인쇄")
                    }

                    // AI이미지 버튼
                    Button(
                        onClick = onPrint,
                        modifier = Modifier.weight(1f),
                        enabled = !isPrinting
                    ) {
                        // The label switches to a "generating" text while isPrinting is true,
                        // which is also when the button is disabled.
                        Text(if (isPrinting) "생성 중..." else "AI이미지")
                    }
                }
            }

            // 두 번째 줄: 미리보기 / 갤러리 저장
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // 미리보기 버튼 (showPreview 설정에 따라 표시)
                if (aiSettingsShowPreview) {
                    // This button appears only when aiSettingsShowPreview is true, and it is
                    // enabled only once an AI bitmap is ready.
                    Button(
                        onClick = {
                            if (isAIGenerated && progressiveImageBitmap != null) {
                                // This is the same test as the enabled flag below, so onPreview
                                // runs only when a progressive AI bitmap is present.
                                onPreview()
                            } else {
                                Toast.makeText(context, "AI 이미지를 먼저 생성해주세요", Toast.LENGTH_SHORT).show()
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = isAIGenerated && progressiveImageBitmap != null,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.tertiary
                        )
                    ) {
                        Text("미리보기")
                    }
                }

                // 갤러리 저장 버튼 (showGallerySave 설정에 따라 표시)
                if (showGallerySaveButton) {
                    // With weight 1f, this button takes the full second row when the preview
                    // button is hidden, and half the row when both are shown.
                    Button(
                        onClick = {
                            // AI 이미지가 있으면 AI 이미지를, 없으면 원본 사진을 저장
                            val imageToSave = if (isAIGenerated && progressiveImageBitmap != null) {
                                // The bitmap is chosen by the same rule as the displayed image, so
                                // the saved picture matches what is on screen.
                                progressiveImageBitmap
                            } else {
                                capturedImage
                            }

                            imageToSave?.let { bitmap ->
                                val success = saveImageToGallery(context, bitmap)
                                // saveImageToGallery reports success as a Boolean, and this click
                                // handler calls it directly. If both bitmaps are null, the let
                                // block is skipped and no toast appears at all.
                                if (success) {
                                    // The success wording depends only on isAIGenerated, not on
                                    // which bitmap was actually saved.
                                    val message = if (isAIGenerated) "AI 캐리커처가 갤러리에 저장되었습니다" else "사진이 갤러리에 저장되었습니다"
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(context, "저장 실패", Toast.LENGTH_SHORT).show()
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary
                        )
                    ) {
                        Text("갤러리 저장")
                    }
                }
            }
        }
    }
}
