/*
 * Overwrites the shared status state with a PDF-sending progress message.
 */
package com.dratetia.smileprintauto.ui

import androidx.compose.runtime.MutableState

fun pdfSendingStatus(statusMessage: MutableState<String>) {
    statusMessage.value = "PDF 전송 중..."
}
