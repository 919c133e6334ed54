/*
 * Shows a settings card for a label printer, where the user can turn a printer mode on or off,
 * connect to or disconnect from a paired Bluetooth printer through BixolonPrinterManager, and send
 * text or image test prints. The on/off choice is stored in the private "printer_prefs" shared
 * preferences under "use_bixolon" and read back as the starting value. Connection events come in
 * through a callback on the manager and are written into remembered state (isConnected,
 * connectionStatus). That state decides which buttons appear and which are enabled, and status
 * strings are also passed to onStatusChange. A DisposableEffect sets up the callback and receiver
 * when the card first appears and tears them down when it leaves.
 */
package com.dratetia.smileprintauto.ui

import android.bluetooth.BluetoothDevice
import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dratetia.smileprintauto.printer.BixolonPrinterManager
import kotlinx.coroutines.launch

/**
 * BIXOLON 프린터 설정 UI 컴포넌트
 */
@Composable
fun BixolonPrinterSetup(
    modifier: Modifier = Modifier,
    testBitmap: Bitmap? = null, // 테스트용 비트맵
    onStatusChange: (String) -> Unit = {} // 상태 변경 콜백
) {
    val context = LocalContext.current
    // The buttons launch their coroutines in this scope, which belongs to the composition, so any
    // print or connect still running is cancelled when the card leaves.
    val scope = rememberCoroutineScope()
    // remember keeps one manager across recompositions, so the callback and connection are not
    // lost. It has no key, so a later change of context keeps the first manager.
    val bixolonManager = remember { BixolonPrinterManager(context) }

    // Only the manager callbacks change this flag. It decides whether the connect or the
    // disconnect button is enabled and whether the test section is shown.
    var isConnected by remember { mutableStateOf(false) }
    // This is the text in the status card. It is set by the callbacks, by the connect and
    // disconnect buttons, and by the result of each test print.
    var connectionStatus by remember { mutableStateOf("연결되지 않음") }
    // One flag is shared by both test buttons, so starting either print disables both until it
    // finishes.
    var isTesting by remember { mutableStateOf(false) }
    val sharedPrefs = context.getSharedPreferences("printer_prefs", android.content.Context.MODE_PRIVATE)
    // Because of remember, the stored value is read only on first composition. After that, the
    // Switch handler keeps the state and the preference in step.
    var useBixolon by remember { mutableStateOf(
        sharedPrefs.getBoolean("use_bixolon", false)
    ) }

    // BIXOLON 콜백 설정
    DisposableEffect(Unit) {
        // The callback is assigned before registerReceiver is called. Each handler writes Compose
        // state so the card recomposes, then forwards the new text to onStatusChange.
        bixolonManager.connectionCallback = (object :
            BixolonPrinterManager.ConnectionCallback {
            override fun onConnected(device: BluetoothDevice) {
                isConnected = true
                connectionStatus = "✅ 연결됨: ${device.name}"
                onStatusChange(connectionStatus)
                Log.d("BixolonPrinterSetup", "BIXOLON 연결됨: ${device.name}")
            }

            // The device may be null here and is not used. Only the flag and the text change.
            override fun onDisconnected(device: BluetoothDevice?) {
                isConnected = false
                connectionStatus = "연결 해제됨"
                onStatusChange(connectionStatus)
                Log.d("BixolonPrinterSetup", "BIXOLON 연결 해제")
            }

            // The manager's error text is added to the shown status, and the failure is logged at
            // error level.
            override fun onConnectionFailed(device: BluetoothDevice?, error: String) {
                isConnected = false
                connectionStatus = "❌ 연결 실패: $error"
                onStatusChange(connectionStatus)
                Log.e("BixolonPrinterSetup", "BIXOLON 연결 실패: $error")
            }
        })

        // This is paired with unregisterReceiver in onDispose, so the receiver is registered only
        // while the card is in the composition.
        bixolonManager.registerReceiver()

        // The Unit key means this effect runs once per entry into composition. On leaving, the
        // receiver is unregistered before the manager is released.
        onDispose {
            bixolonManager.unregisterReceiver()
            bixolonManager.release()
        }
    }

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "🏷️ BIXOLON 라벨 프린터",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )

            Divider()

            // BIXOLON 사용 토글
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "BIXOLON 프린터 사용",
                    style = MaterialTheme.typography.bodyMedium
                )

                // Each toggle updates the state at once and saves it with apply(), which writes in
                // the background.
                Switch(
                    checked = useBixolon,
                    onCheckedChange = { enabled ->
                        useBixolon = enabled

                        // 설정 저장
                        sharedPrefs
                            .edit()
                            .putBoolean("use_bixolon", enabled)
                            .apply()

                        if (enabled) {
                            Toast.makeText(context, "BIXOLON 프린터 모드 활성화됨", Toast.LENGTH_SHORT).show()
                        } else {
                            // The manager is told to disconnect only if it is currently connected.
                            // This branch does not set connectionStatus itself.
                            if (isConnected) {
                                bixolonManager.disconnect()
                            }
                            Toast.makeText(context, "BIXOLON 프린터 모드 비활성화됨", Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            }

            // When the mode is off, the whole connection section is hidden, but isConnected and
            // connectionStatus keep their values.
            if (useBixolon) {
                // 연결 상태 표시
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isConnected)
                            MaterialTheme.colorScheme.primaryContainer
                        else
                            MaterialTheme.colorScheme.errorContainer
                    )
                ) {
                    Text(
                        text = connectionStatus,
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                // 연결 버튼들
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Button(
                        onClick = {
                            scope.launch {
                                // The progress text is set before the suspending call, so it shows
                                // while the connection is tried.
                                connectionStatus = "연결 중..."
                                onStatusChange(connectionStatus)

                                try {
                                    // A true result leaves the text as "connecting…". The
                                    // connected text comes only from onConnected. A false result
                                    // shows the not-found message instead.
                                    val success = bixolonManager.connectToDefaultPrinter()
                                    if (!success) {
                                        connectionStatus = "❌ 기본 BIXOLON 프린터를 찾을 수 없습니다"
                                        onStatusChange(connectionStatus)
                                    }
                                } catch (e: Exception) {
                                    // e.message can be null, in which case the text ends in
                                    // "null".
                                    connectionStatus = "연결 오류: ${e.message}"
                                    onStatusChange(connectionStatus)
                                }
                            }
                        },
                        enabled = !isConnected,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("기본 연결")
                    }

                    // The text changes at once, but isConnected is not touched here. It turns
                    // false only through onDisconnected or onConnectionFailed, so this button
                    // stays enabled until one of them runs.
                    OutlinedButton(
                        onClick = {
                            bixolonManager.disconnect()
                            connectionStatus = "수동 해제"
                            onStatusChange(connectionStatus)
                        },
                        enabled = isConnected,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("연결 해제")
                    }
                }

                // Test printing is offered only while the callbacks report a live connection.
                if (isConnected) {
                    Divider()

                    // 테스트 버튼들
                    Button(
                        onClick = {
                            scope.launch {
                                // The flag is raised before the suspending print, and the finally
                                // block clears it on success, failure or exception.
                                isTesting = true
                                // This progress text goes only to the caller. The status card
                                // keeps its old text until the result comes in.
                                onStatusChange("테스트 출력 중...")

                                try {
                                    val success = bixolonManager.printTestText()
                                    // Either result replaces the shown connection text. It no
                                    // longer shows the device name until the next callback.
                                    connectionStatus = if (success) {
                                        "✅ 테스트 출력 완료"
                                    } else {
                                        "❌ 테스트 출력 실패"
                                    }
                                    onStatusChange(connectionStatus)
                                } catch (e: Exception) {
                                    connectionStatus = "❌ 테스트 출력 오류: ${e.message}"
                                    onStatusChange(connectionStatus)
                                } finally {
                                    isTesting = false
                                }
                            }
                        },
                        enabled = !isTesting,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Only this button swaps its label for a spinner. The image button just
                        // becomes disabled while a print runs.
                        if (isTesting) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text("🧪 텍스트 테스트 출력")
                        }
                    }

                    // The image test appears only when the caller passes a bitmap.
                    if (testBitmap != null) {
                        Button(
                            onClick = {
                                scope.launch {
                                    isTesting = true
                                    onStatusChange("이미지 테스트 출력 중...")

                                    try {
                                        // A new layout is built on every press and set to the
                                        // STANDARD style before it is handed to the manager.
                                        val layout = LabelLayout(context).apply {
                                            style = LabelStyle.STANDARD
                                        }

                                        val success = bixolonManager.printImageLabel(
                                            testBitmap,
                                            layout
                                        )

                                        // The result text follows the same pattern as the text
                                        // test: success or failure replaces connectionStatus, then
                                        // it is forwarded.
                                        connectionStatus = if (success) {
                                            "✅ 이미지 테스트 출력 완료"
                                        } else {
                                            "❌ 이미지 테스트 출력 실패"
                                        }
                                        onStatusChange(connectionStatus)
                                    } catch (e: Exception) {
                                        connectionStatus = "❌ 이미지 테스트 출력 오류: ${e.message}"
                                        onStatusChange(connectionStatus)
                                    } finally {
                                        // This always resets, so a failed or thrown print does not
                                        // leave both test buttons disabled.
                                        isTesting = false
                                    }
                                }
                            },
                            enabled = !isTesting,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("🖼️ 이미지 테스트 출력")
                        }
                    }
                }

                // 사용 안내
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    // This help note shows whenever the mode is on, whether or not a printer is
                    // connected.
                    Text(
                        text = "💡 블루투스로 페어링된 BIXOLON 프린터에 연결합니다",
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
