/*
 * Reports print success in the shared status state and in a long toast, unlike the short failure
 * toasts.
 */
package com.dratetia.smileprintauto.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

fun printSuccessToast(
    context: Context,
    statusMessage: MutableState<String>
) {
    statusMessage.value = "✅ 인쇄 성공!"
    Toast.makeText(context, "인쇄 성공 - 프린터에서 출력을 확인하세요", Toast.LENGTH_LONG).show()
}
