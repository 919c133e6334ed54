/*
 * Reports a failed printer connection twice: it replaces the shared status text and shows a short
 * toast.
 */
package com.dratetia.smileprintauto.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

fun connectionFailureToast(
    context: Context,
    statusMessage: MutableState<String>
) {
    statusMessage.value = "❌ 연결 실패 - IP 주소 확인"
    Toast.makeText(context, "연결 실패 - 프린터 IP 주소를 확인하세요", Toast.LENGTH_SHORT).show()
}
