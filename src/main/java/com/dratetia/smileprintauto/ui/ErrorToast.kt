/*
 * Shows an exception's message in both the shared status state and a short toast.
 */
package com.dratetia.smileprintauto.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

fun errorToast(
    e: Exception,
    context: Context,
    statusMessage: MutableState<String>
) {
    // If the message is null, the template inserts the text "null".
    statusMessage.value = "❌ 오류: ${e.message}"
    Toast.makeText(context, "오류: ${e.message}", Toast.LENGTH_SHORT).show()
}
