/*
 * Lays out the connection-test button's row: an 18 dp icon, an 8 dp gap, then a label picked from
 * the shared testing flag.
 */
package com.dratetia.smileprintauto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Reading the flag during composition makes Compose recompose when it changes, so the label
 * switches on its own.
 */
@Composable
fun RowScope.TestConnectionButtonContent(
    isTestingConnection: MutableState<Boolean>
) {
    // A null contentDescription marks the icon as decorative for accessibility.
    Icon(
        imageVector = Icons.Default.Done,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        if (isTestingConnection.value) "연결 테스트 중..." else "연결 테스트"
    )
}
