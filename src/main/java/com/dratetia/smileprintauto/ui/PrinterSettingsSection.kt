/*
 * Renders a settings panel where the user picks one of three printer types, then shows a card for
 * the chosen type and an info card for it. Every lasting value lives in the private "AppSettings"
 * SharedPreferences; each control writes its own key, and the Compose state holders only mirror
 * those keys for the current composition. The chosen type switches the visible cards at once but
 * is written to preferences only by the save button. The USB label card connects through
 * WooSimLabelPrintingService on the IO dispatcher and prints the given test bitmap through the
 * shared UnifiedPrinterManagerSingleton instance, updating a status string as each step ends.
 */
package com.dratetia.smileprintauto.ui

import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dratetia.smileprintauto.printer.UnifiedPrinterManagerSingleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 프린터 설정 섹션
 * 프린터 타입 선택, 용지 너비 설정, 프린터 정보 표시
 */
@Composable
fun PrinterSettingsSection(
    testImageBitmap: Bitmap?,
    modifier: Modifier = Modifier
) {
    // The context serves preferences and toasts, and the connect flow casts it to an Activity for
    // the permission request, so this composable must be hosted in an Activity.
    val context = LocalContext.current
    // Coroutines launched on this scope are tied to this composition and are cancelled when it
    // leaves, so an unfinished connect or print stops updating status if the section is removed.
    val scope = rememberCoroutineScope()
    // Opened once per composition; every key read or written here lives in this one private file,
    // so the state below can be rebuilt from it whenever the section is composed anew.
    val sharedPrefs = remember { context.getSharedPreferences("AppSettings", android.content.Context.MODE_PRIVATE) }

    // 프린터 타입 선택 상태
    val selectedPrinterType = remember { mutableStateOf(sharedPrefs.getString("printer_type", "WOOSIM") ?: "WOOSIM") }

    // BIXOLON 상태
    val bixolonConnectionStatus = remember { mutableStateOf("연결되지 않음") }
    // The in-progress flags disable their own buttons, so a second connect or print cannot start
    // while one runs; they are plain remember state, so they and the status strings reset to
    // defaults when the composition is recreated.
    val isBixolonConnecting = remember { mutableStateOf(false) }
    val isBixolonPrinting = remember { mutableStateOf(false) }
    // Kept as text so the field can hold partial or empty input; it is parsed and range-checked
    // only when the save button is pressed, and starts at 1200 when nothing is stored.
    val labelWidth = remember { mutableStateOf(sharedPrefs.getInt("bixolon_label_width", 1200).toString()) }
    // Integer density on the 0..20 slider scale, default 10; the test print reads the stored key
    // again rather than this state.
    val bixolonDensity = remember { mutableStateOf(sharedPrefs.getInt("bixolon_density", 10)) }
    // When true, the manual slider is disabled and dimmed; this flag is written on every toggle,
    // while width and density need a save press or a slider release.
    val autoDensityAdjustment = remember { mutableStateOf(sharedPrefs.getBoolean("auto_density_adjustment", false)) }

    // WOOSIM 상태
    val woosimConnectionStatus = remember { mutableStateOf("연결되지 않음") }

    // One shared manager instance, remembered so recompositions do not fetch it again; the test
    // print sends bitmaps through it.
    val printerManager = remember { UnifiedPrinterManagerSingleton.getInstance(context) }

    // Cards stack in order: type selection, then at most one type-specific card chosen by the
    // in-memory selection, then the info card.
    Column(modifier = modifier.fillMaxWidth()) {
        // 프린터 타입 선택 카드
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = "프린터 타입 선택",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(bottom = 8.dp)
                )

                // WOOSIM (Bluetooth)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A click only changes the in-memory selection, which swaps the visible cards
                    // at once; nothing is persisted until the save button below is pressed.
                    RadioButton(
                        selected = selectedPrinterType.value == "WOOSIM",
                        onClick = {
                            selectedPrinterType.value = "WOOSIM"
                        }
                    )
                    Text(
                        text = "WOOSIM (Bluetooth)",
                        modifier = Modifier.padding(start = 8.dp)
                    )
                }

                // BIXOLON (USB)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Selecting this type reveals the USB label card with width, density, connect
                    // and test-print controls.
                    RadioButton(
                        selected = selectedPrinterType.value == "BIXOLON",
                        onClick = {
                            selectedPrinterType.value = "BIXOLON"
                        }
                    )
                    Text(
                        text = "BIXOLON (USB)",
                        modifier = Modifier.padding(start = 8.dp)
                    )
                }

                // System Printer (인쇄용 프린터)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This type hands its whole settings card to SystemPrinterSettingsCard.
                    RadioButton(
                        selected = selectedPrinterType.value == "SYSTEM_PRINTER",
                        onClick = {
                            selectedPrinterType.value = "SYSTEM_PRINTER"
                        }
                    )
                    Column(
                        modifier = Modifier.padding(start = 8.dp)
                    ) {
                        Text("인쇄용 프린터 (시스템 프린터)")
                        Text(
                            text = "Android 시스템에 등록된 네트워크/Wi-Fi 프린터",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // 프린터 타입 저장 버튼: 저장, changePrinterType 적용, 설정 서버 백업
                Button(
                    onClick = SavePrinterTypeAction(sharedPrefs, context, scope, selectedPrinterType),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                ) {
                    Text("프린터 타입 저장")
                }
            }
        }

        // BIXOLON 프린터 설정 카드 (BIXOLON이 선택된 경우에만 표시)
        if (selectedPrinterType.value == "BIXOLON") {
            // Shown only while this type is selected in memory; hiding it loses nothing saved,
            // since the values live in preferences and in the remembered state above.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        text = "BIXOLON USB 프린터",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )

                    // 연결 상태 표시
                    Text(
                        text = "상태: ${bixolonConnectionStatus.value}",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )

                    // 용지 너비 설정 (BIXOLON 전용)
                    Text(
                        text = "용지 너비 설정 (픽셀)",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
                    )
                    // Non-digit characters are dropped as the user types, so "1,5a00" becomes
                    // "1500" and an all-letters entry leaves an empty string.
                    OutlinedTextField(
                        value = labelWidth.value,
                        onValueChange = { value ->
                            val filtered = value.filter { it.isDigit() }
                            labelWidth.value = filtered
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("용지 너비") },
                        supportingText = { Text("1200~1600 픽셀") },
                        singleLine = true
                    )

                    // An empty field parses to null and falls back to 1200, which passes the check
                    // and is saved; any value outside 1200..1600, such as 1700 or 999, gets a
                    // toast and nothing is written.
                    Button(
                        onClick = {
                            val widthValue = labelWidth.value.toIntOrNull() ?: 1200
                            if (widthValue < 1200 || widthValue > 1600) {
                                Toast.makeText(context, "용지 너비는 1200~1600 픽셀 사이여야 합니다", Toast.LENGTH_SHORT).show()
                                // Returns from the click lambda only, leaving the width stored
                                // before untouched.
                                return@Button
                            }
                            sharedPrefs.edit()
                                .putInt("bixolon_label_width", widthValue)
                                .apply()
                            Toast.makeText(context, "용지 너비가 ${widthValue} 픽셀로 저장되었습니다", Toast.LENGTH_SHORT).show()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp)
                    ) {
                        Text("용지 너비 저장")
                    }

                    // 구분선
                    Spacer(modifier = Modifier.height(16.dp))
                    Divider()
                    Spacer(modifier = Modifier.height(16.dp))

                    // 인쇄 농도 설정
                    Text(
                        text = "인쇄 농도 설정",
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )

                    // 자동 모드 토글 스위치
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight gives the label column the rest of the row width, so the
                        // switch stays pinned to the end.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "자동 농도 조정",
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(
                                text = "이미지 특성에 따라 자동으로 농도를 조정합니다",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // Turning auto mode on does not clear the stored manual density; it only
                        // greys out and locks the slider below.
                        Switch(
                            checked = autoDensityAdjustment.value,
                            onCheckedChange = { checked ->
                                autoDensityAdjustment.value = checked
                                sharedPrefs.edit().putBoolean("auto_density_adjustment", checked).apply()
                            }
                        )
                    }

                    // 수동 농도 설정
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .alpha(if (autoDensityAdjustment.value) 0.5f else 1.0f)
                    ) {
                        Text(
                            text = "수동 농도 설정: ${bixolonDensity.value}",
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(vertical = 4.dp)
                        )
                        Text(
                            text = "0: 연하게, 20: 진하게",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )

                        // With range 0..20 and 19 steps the slider has 21 stops, one per whole
                        // number, so value.toInt() maps each stop to its integer, e.g. the stop at
                        // 14 yields 14.
                        Slider(
                            value = bixolonDensity.value.toFloat(),
                            onValueChange = { value ->
                                if (!autoDensityAdjustment.value) {
                                    // The guard repeats the enabled check, so the state cannot
                                    // change while auto mode is on.
                                    bixolonDensity.value = value.toInt()
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !autoDensityAdjustment.value,
                            valueRange = 0f..20f,
                            steps = 19,
                            onValueChangeFinished = {
                                if (!autoDensityAdjustment.value) {
                                    // Density is saved only when the drag ends, not on every move,
                                    // so preferences get one write per gesture.
                                    sharedPrefs.edit()
                                        .putInt("bixolon_density", bixolonDensity.value)
                                        .apply()
                                    Toast.makeText(
                                        context,
                                        "농도가 ${bixolonDensity.value}로 저장되었습니다",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        )
                    }

                    // Shown only in auto mode to describe the ranges of the automatic adjustment;
                    // nothing in this section computes them.
                    if (autoDensityAdjustment.value) {
                        Text(
                            text = "※ 자동 모드: 사진(12-16), AI 이미지(6-8) 범위에서 자동 조정됩니다",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    // 연결 버튼
                    Button(
                        onClick = {
                            scope.launch {
                                // Set before any suspension so the button disables and the status
                                // changes on the next frame.
                                isBixolonConnecting.value = true
                                bixolonConnectionStatus.value = "연결 중..."

                                try {
                                    // A new service instance is made for every press; the
                                    // connection result is kept nowhere but in the status text.
                                    val service = WooSimLabelPrintingService(context, BixolonConnectionCallback(bixolonConnectionStatus, isBixolonConnecting))
                                    // The search-and-connect call blocks, so it runs on the IO
                                    // dispatcher; the coroutine then resumes on the composition's
                                    // main thread for the state and toast updates.
                                    val connected = withContext(Dispatchers.IO) {
                                        service.findAndConnectPrinter()
                                    }

                                    if (connected) {
                                        bixolonConnectionStatus.value = "연결됨"
                                        Toast.makeText(context, "BIXOLON 프린터 연결 성공", Toast.LENGTH_SHORT).show()
                                    } else {
                                        // After a failed connect, USB permission decides between
                                        // asking for it and reporting that no printer was found.
                                        bixolonConnectionStatus.value = "연결 실패"

                                        // USB 권한이 없는 경우 요청
                                        if (!service.hasUsbPermission()) {
                                            // The request is asynchronous; its callback only shows
                                            // a toast and never reconnects, so after granting, the
                                            // user must press the connect button again.
                                            service.requestUsbPermission((context as android.app.Activity)) { granted ->
                                                if (granted) {
                                                    Toast.makeText(context, "USB 권한이 승인되었습니다. 다시 연결을 시도해주세요.", Toast.LENGTH_SHORT).show()
                                                } else {
                                                    Toast.makeText(context, "USB 권한이 거부되었습니다.", Toast.LENGTH_LONG).show()
                                                }
                                            }
                                            // 권한 요청 중이므로 연결 상태는 권한 승인 후 업데이트
                                            bixolonConnectionStatus.value = "USB 권한 필요"
                                        } else {
                                            Toast.makeText(context, "BIXOLON 프린터를 찾을 수 없습니다", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Any exception lands here with its message shown both in the
                                    // status and in a long toast; a null message is rendered as
                                    // the text "null".
                                    bixolonConnectionStatus.value = "오류: ${e.message}"
                                    Toast.makeText(context, "연결 오류: ${e.message}", Toast.LENGTH_LONG).show()
                                } finally {
                                    // Runs on success, failure and exception alike, so the button
                                    // is always enabled again.
                                    isBixolonConnecting.value = false
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isBixolonConnecting.value
                    ) {
                        // The button content swaps to a small spinner while connecting; the
                        // enabled flag above keeps it unclickable in that state.
                        if (isBixolonConnecting.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("연결 중...")
                        } else {
                            Text("프린터 연결 테스트")
                        }
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    // 테스트 인쇄 버튼
                    Button(
                        onClick = {
                            testImageBitmap?.let { bitmap ->
                                scope.launch {
                                    // The let block runs only with a bitmap; the button is also
                                    // disabled when none is given, so both guards agree.
                                    isBixolonPrinting.value = true
                                    bixolonConnectionStatus.value = "인쇄 중..."

                                    try {
                                        // Reads the last saved density rather than the slider
                                        // state, so a value still being dragged is not used; the
                                        // auto-mode flag is not consulted here.
                                        val density = sharedPrefs.getInt("bixolon_density", 10)
                                        val printSuccess = withContext(Dispatchers.IO) {
                                            // Printing blocks on IO through the shared manager,
                                            // whose true or false result picks the status text.
                                            printerManager.printImage(bitmap, density)
                                        }

                                        if (printSuccess) {
                                            bixolonConnectionStatus.value = "인쇄 완료"
                                        } else {
                                            bixolonConnectionStatus.value = "인쇄 실패"
                                        }
                                    } catch (e: Exception) {
                                        // The exception itself is dropped; only a generic status
                                        // is shown, with no toast.
                                        bixolonConnectionStatus.value = "인쇄 오류"
                                    } finally {
                                        // Always clears the printing flag so the test button can
                                        // be used again.
                                        isBixolonPrinting.value = false
                                    }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isBixolonPrinting.value && testImageBitmap != null
                    ) {
                        if (isBixolonPrinting.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("인쇄 중...")
                        } else {
                            Text("테스트 인쇄")
                        }
                    }

                    // Tells why the test button is disabled when no bitmap was passed in.
                    if (testImageBitmap == null) {
                        Text(
                            text = "※ 인쇄 테스트를 위해서는 먼저 이미지를 선택해주세요",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                    }
                }
            }
        }

        // WOOSIM 프린터 설정 카드 (WOOSIM이 선택된 경우에만 표시)
        if (selectedPrinterType.value == "WOOSIM") {
            // Informational only: this card has no controls, and its status string is never
            // changed in this section, so it always shows the initial text.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        text = "WOOSIM Bluetooth 프린터",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )

                    // 연결 상태 표시
                    Text(
                        text = "상태: ${woosimConnectionStatus.value}",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )

                    // WOOSIM 프린터 안내
                    Text(
                        text = "※ WOOSIM 프린터는 기존 블루투스 연결 방식을 사용합니다.\n인쇄 시 자동으로 페어링된 프린터에 연결됩니다.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }

        // 시스템 프린터(인쇄용 프린터) 설정 카드
        if (selectedPrinterType.value == "SYSTEM_PRINTER") {
            // The test bitmap and spacing are passed through; everything else about the system
            // printer is handled inside that card.
            SystemPrinterSettingsCard(
                testImageBitmap = testImageBitmap,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp)
            )
        }

        // 프린터 정보 표시 카드
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = "프린터 정보",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(bottom = 8.dp)
                )

                // Keyed on the in-memory selection, so it can describe a type not yet saved; a
                // value matching no branch shows no lines.
                when (selectedPrinterType.value) {
                    "BIXOLON" -> {
                        // Read from preferences during composition rather than from the text
                        // field, so it shows the last saved width and refreshes only when some
                        // observed state change triggers recomposition.
                        val currentLabelWidth = sharedPrefs.getInt("bixolon_label_width", 1200)
                        Text("모델: BIXOLON SLP-DX423", style = MaterialTheme.typography.bodyMedium)
                        Text("연결: USB", style = MaterialTheme.typography.bodyMedium)
                        Text("용지: 라벨 (너비 ${currentLabelWidth}px, 높이 자동)", style = MaterialTheme.typography.bodyMedium)
                        Text("SDK: BixolonLabelPrinter", style = MaterialTheme.typography.bodyMedium)
                    }
                    "SYSTEM_PRINTER" -> {
                        // Read the same way under system_printer_name; a missing or null value
                        // shows the placeholder label.
                        val selectedPrinter = sharedPrefs.getString("system_printer_name", "선택 안 됨") ?: "선택 안 됨"

                        Text("모델: Android 시스템 프린터", style = MaterialTheme.typography.bodyMedium)
                        Text("선택된 프린터: $selectedPrinter", style = MaterialTheme.typography.bodyMedium)
                        Text("연결: 네트워크/Wi-Fi", style = MaterialTheme.typography.bodyMedium)
                        Text("SDK: Android Print Framework", style = MaterialTheme.typography.bodyMedium)
                    }
                    "WOOSIM" -> {
                        // This branch shows fixed text only and reads no stored value.
                        Text("모델: WOOSIM WSP-I450", style = MaterialTheme.typography.bodyMedium)
                        Text("연결: Bluetooth", style = MaterialTheme.typography.bodyMedium)
                        Text("용지: 감열지", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}
