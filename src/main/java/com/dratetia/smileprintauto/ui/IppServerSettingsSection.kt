/*
 * Builds the settings card that switches an on-device IPP print server on and off and shows how
 * devices on the same Wi-Fi network can reach it. The enabled flag is read once from the
 * "AppSettings" preferences into Compose state. The switch passes that state and the preferences
 * to a toggle handler, and a launched effect starts the server service whenever the flag is or
 * becomes true. Only while the flag is on does the card show the address, URL, QR dialog and API
 * key section, which keeps its own values in the same preferences.
 */
package com.dratetia.smileprintauto.ui

import android.content.Context
import android.net.wifi.WifiManager
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dratetia.smileprintauto.ipp.IppServerService
import com.dratetia.smileprintauto.ipp.QrCodeGenerator
import kotlinx.coroutines.launch

@Composable
fun IppServerSettingsSection() {
    val context = LocalContext.current
    // The same preferences object is passed to the toggle handler and to the API key section, so
    // every read and write here goes to one private preferences file.
    val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)

    // The stored value is read only on first composition; after that the switch and status text
    // follow this state holder, not storage.
    val isServerEnabled = remember { mutableStateOf(prefs.getBoolean("ipp_server_enabled", false)) }
    // Remember has no key, so the address is looked up once per entry into composition and is not
    // refreshed if the network changes while the screen stays open.
    val wifiIp = remember { getWifiIpAddress(context) }

    // Keyed on the flag, this runs on first composition and on every change, so opening the screen
    // with a stored true value calls start again. A change to false does nothing here, because
    // this block only starts the service.
    LaunchedEffect(isServerEnabled.value) {
        if (isServerEnabled.value) {
            IppServerService.start(context)
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "IPP 서버 설정",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onTertiaryContainer
                )
                // The flag is saved before the service is started or stopped, so the stored value
                // and the switch stay in step.
                Switch(
                    checked = isServerEnabled.value,
                    onCheckedChange = IppServerToggleHandler(prefs, context, isServerEnabled)
                )
            }

            Divider(modifier = Modifier.padding(vertical = 4.dp))

            Text(
                text = "프린터 이름: SmilePrint",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onTertiaryContainer
            )
            Text(
                text = "포트: 8631",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onTertiaryContainer
            )
            // Both the text and the colour follow the flag: primary colour while running, the
            // card's normal text colour when stopped.
            Text(
                text = "상태: ${if (isServerEnabled.value) "실행 중" else "중지"}",
                style = MaterialTheme.typography.bodyMedium,
                color = if (isServerEnabled.value) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onTertiaryContainer
                }
            )

            // Everything in this branch is composed only while the flag is true, so turning the
            // switch off removes it and discards the state remembered inside it.
            if (isServerEnabled.value) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "Wi-Fi IP: $wifiIp",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onTertiaryContainer
                )
                // The address is inserted as-is, so when no address was found, the fixed message
                // text appears inside the URL. Port 8631 and path /ipp/print are written here and
                // match the port line above.
                Text(
                    text = "IPP URL: ipp://$wifiIp:8631/ipp/print",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onTertiaryContainer
                )

                Spacer(modifier = Modifier.height(4.dp))

                // QR 코드 다이얼로그 표시 상태
                val showQrDialog = remember { mutableStateOf(false) }

                Button(
                    onClick = { showQrDialog.value = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("QR 코드 보기")
                }

                // Because this state is remembered inside the enabled branch, turning the server
                // off and on again starts with the dialog closed.
                if (showQrDialog.value) {
                    QrInstallDialog(
                        ip = wifiIp,
                        onDismiss = { showQrDialog.value = false }
                    )
                }

                Spacer(modifier = Modifier.height(4.dp))

                Text(
                    text = "같은 Wi-Fi 네트워크의 기기에서\n\"SmilePrint\" 프린터를 선택하면\n이 기기를 통해 인쇄됩니다.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onTertiaryContainer.copy(alpha = 0.7f)
                )

                Divider(modifier = Modifier.padding(vertical = 8.dp))

                // IPP API 키 설정 섹션
                IppApiKeySection(prefs)
            }
        }
    }
}

/**
 * Shows either the stored key, shortened, with a delete button, or a form for location and admin
 * email that starts registration. Which branch appears depends only on whether savedKey is empty.
 * Its elements have no layout of their own and are placed by the caller's Column.
 */
@Composable
private fun IppApiKeySection(prefs: android.content.SharedPreferences) {
    val context = LocalContext.current
    // This scope is tied to the section's composition, so a registration still running when the
    // switch is turned off is cancelled with it.
    val scope = rememberCoroutineScope()

    // Each field falls back to an empty string when the key is missing or holds null, so the later
    // isNotEmpty and isNotBlank checks never see null.
    val savedKey = remember { mutableStateOf(prefs.getString("ipp_api_key", "") ?: "") }
    val location = remember { mutableStateOf(prefs.getString("ipp_location", "") ?: "") }
    val adminEmail = remember { mutableStateOf(prefs.getString("ipp_admin_email", "") ?: "") }
    // This composable only ever sets the flag to true; the state is passed to the registration
    // object together with the other holders.
    val isRegistering = remember { mutableStateOf(false) }

    Text(
        text = "API 키 설정",
        style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onTertiaryContainer
    )

    if (savedKey.value.isNotEmpty()) {
        // take(15) keeps at most the first 15 characters. A 40-character key shows its first 15
        // followed by "...", and a 10-character key shows in full, still followed by "...".
        Text(
            text = "API 키: ${savedKey.value.take(15)}...",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary
        )
        // Removing the preference and clearing the state together switch this section back to the
        // entry form on the next recomposition. The stored location and email are left in place.
        OutlinedButton(
            onClick = {
                prefs.edit().remove("ipp_api_key").apply()
                savedKey.value = ""
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("API 키 삭제")
        }
    } else {
        // Edits here change only in-memory state; these values are read from preferences at first
        // composition but are never written back in this file.
        OutlinedTextField(
            value = location.value,
            onValueChange = { location.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("접수처 위치") },
            singleLine = true
        )
        OutlinedTextField(
            value = adminEmail.value,
            onValueChange = { adminEmail.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("관리자 이메일") },
            singleLine = true
        )

        // Both fields must be non-blank. Input made only of whitespace counts as blank and shows
        // the toast instead of starting registration.
        Button(
            onClick = {
                if (location.value.isNotBlank() && adminEmail.value.isNotBlank()) {
                    // Setting the flag before launching disables the button at once, so a second
                    // tap cannot start a parallel registration.
                    isRegistering.value = true
                    scope.launch {
                        // The registration receives the state holders themselves rather than their
                        // values, so it can update the key, the form fields and the progress flag
                        // it is given.
                        IppApiKeyRegistration(location, adminEmail, isRegistering, prefs, context, savedKey).register()
                    }
                } else {
                    Toast.makeText(context, "위치와 이메일을 입력하세요", Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isRegistering.value
        ) {
            // While registering, a small spinner appears before the label inside the button's
            // content row.
            if (isRegistering.value) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text("API 키 생성")
        }
    }
}

/**
 * QR 코드 설치 다이얼로그
 *
 * QR 코드를 표시하여 다른 기기에서 프린터 추가 가능.
 */
@Composable
private fun QrInstallDialog(
    ip: String,
    onDismiss: () -> Unit
) {
    // The URI is computed on every recomposition, unlike the bitmap, which remember(ip) caches per
    // IP. A null URI is shown as empty text.
    val ippUri = QrCodeGenerator.generateIppUri(ip)
    val qrBitmap = remember(ip) { QrCodeGenerator.generateQrBitmap(ip) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("닫기")
            }
        },
        title = { Text("프린터 설치") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A null bitmap shows the failure text in place of the image, URI and
                // instructions.
                if (qrBitmap != null) {
                    Image(
                        bitmap = qrBitmap.asImageBitmap(),
                        contentDescription = "프린터 설치 QR 코드",
                        modifier = Modifier.size(256.dp)
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = ippUri ?: "",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "다른 기기의 카메라로 QR을 스캔하면\n프린터를 추가할 수 있습니다.",
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    Text("QR 코드 생성 실패\nWi-Fi 연결을 확인하세요.")
                }
            }
        }
    )
}

/** 기기의 Wi-Fi IP 주소를 반환. */
private fun getWifiIpAddress(context: Context): String {
    // Any exception while getting the service or the connection info yields a fixed message
    // instead of an address.
    return try {
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The int holds the address with its first octet in the lowest byte. A value of 0 means no
        // address and yields a separate fixed message.
        val ipInt = wifiManager.connectionInfo.ipAddress
        if (ipInt == 0) {
            "연결 안 됨"
        } else {
            String.format(
                "%d.%d.%d.%d",
                ipInt and 0xff, ipInt shr 8 and 0xff,
                ipInt shr 16 and 0xff, ipInt shr 24 and 0xff
            )
        }
    } catch (e: Exception) {
        "확인 불가"
    }
}
