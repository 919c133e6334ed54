package com.dratetia.smileprintauto.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
<<<<<<< HEAD
 * 앱 테마: Material3 기본 색상과 글꼴
=======
 * The app's Material3 theme, as the activities wrap their screens in it.
>>>>>>> video
 */
@Composable
fun Wspi450Theme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
