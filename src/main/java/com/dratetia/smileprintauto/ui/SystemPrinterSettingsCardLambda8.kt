/*
 * Lays out the print test button's contents in a row: an 18 dp icon, an 8 dp gap and a label
 * chosen from the shared printing flag.
 */
package com.dratetia.smileprintauto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 인쇄 테스트 버튼 내용
 */
@Composable
internal fun RowScope.SystemPrinterTestButtonContent(
    isPrintingState: MutableState<Boolean>
)
{
    // Reading through the delegate ties this composable to the state, so the label recomposes
    // whenever onSystemPrinterTestClick or the print job changes the flag.
    val isPrinting by isPrintingState

    Icon(Icons.Default.Create, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(if (isPrinting) "인쇄 중..." else "인쇄 테스트")
}
