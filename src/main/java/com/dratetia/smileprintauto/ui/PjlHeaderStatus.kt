/*
 * Overwrites the shared status state with a PJL-header-sending progress message.
 */
package com.dratetia.smileprintauto.ui

import androidx.compose.runtime.MutableState

fun pjlHeaderStatus(statusMessage: MutableState<String>) {
    statusMessage.value = "PJL 헤더 전송 중..."
}
