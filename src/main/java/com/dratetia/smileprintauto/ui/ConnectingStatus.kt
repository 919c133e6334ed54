/*
 * Overwrites the shared status state with a connecting-to-printer message.
 */
package com.dratetia.smileprintauto.ui

import androidx.compose.runtime.MutableState

fun connectingStatus(statusMessage: MutableState<String>) {
    statusMessage.value = "프린터 연결 중..."
}
