package com.dratetia.smileprintauto.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 인쇄 테스트 버튼 클릭 핸들러
 */
internal fun onSystemPrinterTestClick(
    testImageBitmap: Bitmap?,
    context: Context,
    scope: CoroutineScope,
    printerIpState: MutableState<String>,
    statusMessageState: MutableState<String>,
    isPrintingState: MutableState<Boolean>
)
{
    // These delegates read and write the caller's states, so assignments here reach the UI.
    val printerIp by printerIpState
    var statusMessage by statusMessageState
    var isPrinting by isPrintingState

    // Only an empty string is rejected; a whitespace-only IP passes this check.
    if (printerIp.isEmpty()) {
        statusMessage = "프린터 IP 주소를 입력하세요"
        return
    }
    if (testImageBitmap == null) {
        statusMessage = "테스트 이미지가 없습니다"
        Toast.makeText(context, "먼저 테스트 이미지를 선택해주세요", Toast.LENGTH_SHORT).show()
        return
    }
    // Set before the launch so the label switches at once. Nothing here clears it, not even on
    // failure; printTestPage clears it when it ends and shows its own failure messages.
    isPrinting = true
    statusMessage = "Port 9100 연결 중..."
    scope.launch(Dispatchers.IO) {
        printTestPage(
            testBitmap = testImageBitmap,
            context = context,
            printerIp = printerIpState,
            statusMessage = statusMessageState,
            isPrinting = isPrintingState
        )
    }
}
