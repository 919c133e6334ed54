/*
 * Renders a stateless camera control panel: a centered top row with a round capture button between
 * optional front and rear switch buttons, and an optional second row of gallery, system camera and
 * system video buttons. All state arrives as parameters, and every tap is passed straight to the
 * matching caller lambda. The caller owns the camera state and must recompose with new
 * isFrontCamera, isCountingDown or isCameraReady values for the enabled states to change.
 */
package com.dratetia.smileprintauto.ui.screens.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 카메라 컨트롤 버튼들 컴포넌트
 */
@Composable
fun CameraControlButtons(
    showFrontCameraButton: Boolean,
    showRearCameraButton: Boolean,
    showGalleryButton: Boolean,
    showSystemCameraButton: Boolean,
    showSystemCameraVideoButton: Boolean,
    isFrontCamera: Boolean,
    isCountingDown: Boolean,
    isCameraReady: Boolean,
    onFrontCameraClick: () -> Unit,
    onRearCameraClick: () -> Unit,
    onCaptureClick: () -> Unit,
    onGalleryClick: () -> Unit,
    onSystemCameraClick: () -> Unit,
    onSystemCameraVideoClick: () -> Unit
) {
    // Stacks the two rows top to bottom, and the second row is emitted only when at least one of
    // its three flags is true.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 카메라 전환 및 촬영 버튼
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 전면 카메라 버튼
            if (showFrontCameraButton) {
                // Disabled while the front camera is active, while the rear button uses the
                // opposite test, so when both are shown exactly one switch button is enabled. If
                // either switch button is hidden, Arrangement.Center keeps the capture button
                // centered.
                Button(
                    onClick = onFrontCameraClick,
                    modifier = Modifier
                        .padding(end = 16.dp),
                    enabled = !isFrontCamera
                ) {
                    Text(
                        text = "전면"
                    )
                }
            }

            // 촬영 버튼 (중앙, 원형)
            Button(
                onClick = onCaptureClick,
                modifier = Modifier.size(80.dp),
                enabled = isCameraReady && !isCountingDown,
                shape = CircleShape,
                contentPadding = PaddingValues(0.dp)
            ) {
                // The enclosing capture button is enabled only when isCameraReady is true and
                // isCountingDown is false, so a ready camera mid-countdown still blocks another
                // tap. Zero content padding leaves the whole 80dp circle for this label.
                Text("촬영")
            }

            // 후면 카메라 버튼
            if (showRearCameraButton) {
                // Enabled only while the front camera is active, which mirrors the front button's
                // rule.
                Button(
                    onClick = onRearCameraClick,
                    modifier = Modifier
                        .padding(start = 16.dp),
                    enabled = isFrontCamera
                ) {
                    Text(
                        text = "후면"
                    )
                }
            }
        }

        // 갤러리 및 시스템 카메라 버튼들
        if (showGalleryButton || showSystemCameraButton || showSystemCameraVideoButton) {
            // Skipped entirely when all three flags are false, so no empty strip with 8dp vertical
            // padding is left below the capture row. spacedBy centers whichever buttons are shown,
            // with 8dp gaps between them.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top
            ) {
                // 갤러리 버튼
                if (showGalleryButton) {
                    // None of the buttons in this row has an enabled condition, so each one is
                    // clickable whenever it is shown.
                    Button(
                        onClick = onGalleryClick
                    ) {
                        // This inner Row holds only the label and centers it vertically inside the
                        // button.
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A single line keeps a long label from wrapping, so the buttons in
                            // this Top-aligned row keep the same height.
                            Text(
                                text = "갤러리",
                                maxLines = 1
                            )
                        }
                    }
                }

                // 시스템 카메라 버튼
                if (showSystemCameraButton) {
                    Button(
                        onClick = onSystemCameraClick
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "카메라",
                                maxLines = 1
                            )
                        }
                    }
                }

                // 시스템 동영상 버튼
                if (showSystemCameraVideoButton) {
                    // Video capture gets its own callback, separate from the still system camera
                    // button above.
                    Button(
                        onClick = onSystemCameraVideoClick
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "동영상",
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}
