package com.dratetia.smileprintauto.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The app's Material3 theme, as the activities wrap their screens in it.
 */
@Composable
fun Wspi450Theme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
