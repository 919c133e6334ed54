package com.dratetia.smileprintauto.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * 앱 테마: Material3 기본 색상과 글꼴
 */
@Composable
fun Wspi450Theme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
