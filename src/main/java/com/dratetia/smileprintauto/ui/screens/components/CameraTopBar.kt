package com.dratetia.smileprintauto.ui.screens.components

import android.bluetooth.BluetoothDevice
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

/**
 * 상단 바: 로고, 서비스 이름, 현재 시각, 프린터 상태 버튼, 설정 버튼
 */
@Composable
fun CameraTopBar(
    serviceName: String,
    logoImage: Bitmap?,
    currentDateTime: String,
    connectedPrinter: BluetoothDevice?,
    printerConnected: Boolean,
    printerType: String,
    onSettingsClick: () -> Unit,
    onPrinterClick: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        logoImage?.let {
            Image(bitmap = it.asImageBitmap(), contentDescription = "Logo", modifier = Modifier.size(40.dp))
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(text = serviceName, style = MaterialTheme.typography.titleMedium)
            Text(text = currentDateTime, style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = onPrinterClick) {
            val state = if (printerConnected || connectedPrinter != null) "연결됨" else "연결 안 됨"
            Text("프린터: $printerType ($state)")
        }
        TextButton(onClick = onSettingsClick) {
            Text("설정")
        }
    }
}
