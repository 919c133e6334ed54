/*
 * Reports a printer timeout by replacing the shared status text and showing a short toast.
 */
package com.dratetia.smileprintauto.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

fun timeoutToast(
    context: Context,
    statusMessage: MutableState<String>
) {
    statusMessage.value = "❌ 타임아웃 - 프린터 응답 없음"
    Toast.makeText(context, "타임아웃 - 프린터가 응답하지 않습니다", Toast.LENGTH_SHORT).show()
}
