/*
 * Shows a card that previews the AI caricature bitmap held in aiPreviewBitmap, with delete and
 * save buttons side by side, a hint line and a full-width print button under them. The class
 * stores the caller's MutableState objects and gives them to three action objects that serve as
 * click handlers. Any write a handler makes goes into the same state objects, so the caller sees
 * it. While composing, the card itself reads only aiPreviewBitmap.value.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Every field is fixed when the instance is built, so each handler built by invoke is given the
 * same state objects, tag, context and coroutine scope.
 */
internal class CameraScreenCardContent (
    private val aiPreviewBitmap: MutableState<Bitmap?>,
    private val tag:String,
    private val showAIPreviewDialog: MutableState<Boolean>,
    private val isPrinting:MutableState<Boolean>,
    private val showProgressiveImage:MutableState<Boolean>,
    private val showCapturedImage:MutableState<Boolean>,
    private val capturedImage:MutableState<Bitmap?>,
    private val isAIGenerated:MutableState<Boolean>,
    private val context:Context,
    private val coroutineScope:CoroutineScope,
    private val overlayPrint:MutableState<Boolean>,
    private val serviceName:MutableState<String>,
    private val logoImage:MutableState<Bitmap?>,
    private val printDateTime:MutableState<Boolean>
) {
    /**
     * As an operator, invoke lets an instance be called like a composable function. The weight
     * modifiers below come from the inner Column's own scope.
     */
    @Composable
    operator fun invoke(
        card: ColumnScope
    ){
        // AI 생성 이미지 표시 카드
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The title sits at the top and takes its natural height. The Box below with
            // weight(1f) then takes the height that the title, button row, hint text and print
            // button leave over.
            Text(
                text = "AI 캐리커처 미리보기",
                modifier = Modifier.padding(bottom = 16.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )

            // AI 이미지 표시
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // The card must only be composed while aiPreviewBitmap.value is non-null, because
                // the !! below throws a NullPointerException on null. Reading .value during
                // composition subscribes this card to the state, so setting a new bitmap
                // recomposes the preview.
                val bitmap = aiPreviewBitmap.value
                // ContentScale.Fit scales the bitmap to fit inside the box and keeps its aspect
                // ratio. The clip rounds the corners of the image area by 8dp.
                Image(
                    bitmap = bitmap!!.asImageBitmap(),
                    contentDescription = "AI Generated Preview",
                    modifier = Modifier.fillMaxSize().clip(shape = RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Fit
                )
            }

            // 이미지 저장 및 삭제버튼
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(
                    space = 8.dp
                ),
                verticalAlignment = Alignment.Top
            ) {
                // remember builds this delete handler once, at the first composition in this
                // position, and reuses it on later recompositions.
                OutlinedButton(
                    onClick = remember {
                        ReturnToCameraAction(
                            tag = tag,
                            showAIPreviewDialogState = showAIPreviewDialog,
                            isPrintingState = isPrinting,
                            showProgressiveImageState = showProgressiveImage,
                            showCapturedImageState = showCapturedImage,
                            capturedImageState = capturedImage,
                            isAIGeneratedState = isAIGenerated,
                            aiPreviewBitmapState = aiPreviewBitmap
                        )
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("삭제")
                }
                // Unlike the delete handler, the save handler is built again on every
                // recomposition. Each button has weight 1f, so the two split the row's width
                // equally after the 8dp gap.
                OutlinedButton(
                    onClick = SaveAiPreviewAction(
                        aiPreviewBitmap,
                        context
                    ),
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    Text("저장")
                }
            }
            // 버튼 설명 텍스트
            Text(
                text = "미리보기: AI로 생성된 캐리커처 이미지입니다.\n마음에 드시면 '인쇄' 버튼을 눌러주세요.",
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            // 인쇄버튼
            Button(
                onClick = LaunchAiPrintAction(
                    coroutineScope = coroutineScope,
                    tag = tag,
                    aiPreviewBitmapState = aiPreviewBitmap,
                    context = context,
                    overlayPrintState = overlayPrint,
                    serviceNameState = serviceName,
                    logoImageState = logoImage,
                    printDateTimeState = printDateTime,
                    showAIPreviewDialogState = showAIPreviewDialog
                ),
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            ) {
                // The print button's handler is given the coroutine scope, the overlay, service
                // name, logo and date-time states, the preview bitmap state and the dialog flag.
                // Like the save handler, it is built again on each recomposition rather than
                // remembered.
                Text("인쇄")
            }
        }
    }
}
