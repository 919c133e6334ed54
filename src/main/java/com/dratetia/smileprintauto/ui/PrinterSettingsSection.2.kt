/*
 * Renders a settings card for a network printer reached by IP address. It keeps the printer name,
 * IP and default paper size in the private "AppSettings" preferences and writes each change back
 * as soon as it is made. The card's state is a small set of Compose state holders: the text fields
 * read their saved values once on first composition, while a status message and two busy flags
 * drive the two action buttons. The connection-test button passes the IP to
 * SystemPrinter.checkPrinterStatus, and the test-print button passes the caller's bitmap and IP to
 * SystemPrinter.printPdfFromBitmap. Both run in a coroutine and report back through the shared
 * status message.
 */
package com.dratetia.smileprintauto.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * 시스템 프린터 설정 UI
 */
@Composable
fun SystemPrinterSettingsCard(
    testImageBitmap: Bitmap?,  // 테스트 인쇄용 이미지
    modifier: Modifier = Modifier
) {
    // One context instance opens the preferences and is also passed to every SimpleLogger.post
    // call and to the print call below.
    val context = LocalContext.current
    // Jobs launched from this scope are tied to the composition, so if the card leaves the screen,
    // a running test or print is cancelled with it.
    val coroutineScope = rememberCoroutineScope()
    // Wrapped in remember so the preferences object is looked up once rather than on every
    // recomposition; every key used below lives in this one preferences file.
    val sharedPreferences = remember { context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE) }

    // 저장된 프린터 정보 로드
    var printerName by remember { mutableStateOf(sharedPreferences.getString("system_printer_name", "") ?: "") }
    // The saved value is read only when the state is first created, after which the field is the
    // source of truth. Every keystroke is pushed back with apply(), so the preference mirrors the
    // last typed text, including an empty string when the field is cleared.
    var printerIp by remember { mutableStateOf(sharedPreferences.getString("system_printer_ip", "") ?: "") }

    // A single message slot shared by both buttons, so whichever coroutine finishes last decides
    // what stays on screen.
    var statusMessage by remember { mutableStateOf("프린터 정보를 입력하세요") }
    // Kept separate from isPrinting, so a connection test and a test print can be in flight at
    // once; each flag only disables its own button.
    var isTestingConnection by remember { mutableStateOf(false) }
    // Set just before the print coroutine launches and cleared once the result has become a
    // message; while it is true, the print button is disabled and shows a spinner.
    var isPrinting by remember { mutableStateOf(false) }

    Card(modifier = modifier) {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            // 제목
            Text(
                text = "시스템 프린터 (네트워크 프린터)",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(bottom = 8.dp)
            )

            Text(
                text = "네트워크 프린터의 IP 주소를 입력하여 직접 연결합니다.\nRAW 소켓 인쇄 방식을 사용합니다 (포트 9100).",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 16.dp)
            )

            // 프린터 이름 (별명) 입력
            OutlinedTextField(
                value = printerName,
                onValueChange = {
                    printerName = it
                    // 프린터 이름 변경 시 즉시 저장
                    sharedPreferences.edit().putString("system_printer_name", it).apply()
                },
                label = { Text("프린터 이름 (별명)") },
                placeholder = { Text("예: 사무실 HP 프린터") },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                singleLine = true
            )

            // 프린터 IP 주소 입력
            OutlinedTextField(
                value = printerIp,
                onValueChange = {
                    printerIp = it
                    // IP 주소 변경 시 즉시 저장
                    sharedPreferences.edit().putString("system_printer_ip", it).apply()
                },
                label = { Text("프린터 IP 주소") },
                placeholder = { Text("예: 192.168.0.190") },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number
                ),
                singleLine = true
            )

            // 용지 크기 선택 (FCM 값을 받지 않았을 때의 기본값)
            Text(
                text = "기본 용지 크기",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
            )
            // This card stores the paper-size choice as the fallback the hint describes, but the
            // print call below receives only the bitmap and the IP.
            Text(
                text = "FCM 푸시로 용지 크기를 받지 않은 경우 사용됩니다",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 8.dp)
            )

            // Pairs of the stored code and the label shown beside its radio button; only the code
            // is written to preferences, while the label is used for display and logging.
            val paperSizes = listOf(
                "A4" to "A4 (210 x 297mm)",
                "A5" to "A5 (148 x 210mm)",
                "B5" to "B5 (182 x 257mm)"
            )
            // Defaults to "A4" both when the key is absent and when getString returns null. A
            // stored code that matches none of the three entries leaves every radio button
            // unselected until the user picks one.
            var selectedPaperSize by remember {
                mutableStateOf(sharedPreferences.getString("system_printer_paper_size", "A4") ?: "A4")
            }

            // Each pair produces one Row, and selection is a plain string comparison against the
            // code, so exactly one button is on when the stored value is a known code.
            paperSizes.forEach { (size, description) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // A click writes the new code immediately and logs the readable description;
                    // for example, choosing B5 stores "B5" and logs "B5 (182 x 257mm)".
                    RadioButton(
                        selected = selectedPaperSize == size,
                        onClick = {
                            selectedPaperSize = size
                            sharedPreferences.edit().putString("system_printer_paper_size", size).apply()
                            SimpleLogger.post(
                                context = context,
                                tag = "PrinterSettings",
                                msg = "[시스템 프린터] 용지 크기 변경: $description"
                            )
                        }
                    )
                    Text(
                        text = description,
                        modifier = Modifier.padding(start = 8.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 상태 메시지
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                // Shows whatever the last action wrote. It starts as the prompt to enter printer
                // details and is not persisted, so it resets whenever the card is composed anew.
                Text(
                    text = statusMessage,
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 연결 테스트 버튼
            Button(
                onClick = {
                    printerIp.let { ip ->
                        isTestingConnection = true
                        statusMessage = "프린터 연결 테스트 중..."

                        SimpleLogger.post(
                            context = context,
                            tag = "PrinterSettings",
                            msg = "[시스템 프린터] 연결 테스트 시작 - IP: $ip"
                        )

                        // ip holds the value captured at click time, so editing the field while
                        // the test runs does not change which address is probed.
                        coroutineScope.launch {
                            // Called inside the coroutine so the click handler returns at once;
                            // the Boolean result selects both the log line and the status text.
                            val isOnline = SystemPrinter.checkPrinterStatus(ip)

                            // The if is used as an expression: each branch logs first, and its
                            // last line yields the text that becomes the new status message.
                            statusMessage = if (isOnline) {
                                SimpleLogger.post(
                                    context = context,
                                    tag = "PrinterSettings",
                                    msg = "[시스템 프린터] 연결 테스트 성공 - IP: $ip"
                                )
                                "✅ 프린터 연결 성공!"
                            } else {
                                SimpleLogger.post(
                                    context = context,
                                    tag = "PrinterSettings",
                                    msg = "[시스템 프린터] 연결 테스트 실패 - IP: $ip"
                                )
                                "❌ 프린터 연결 실패. IP 주소를 확인하세요."
                            }

                            // Clearing the flag re-enables the button and swaps the spinner back
                            // to the label.
                            isTestingConnection = false
                        }
                    } ?: run {
                        statusMessage = "❌ 프린터 IP 주소를 입력하세요."

                        SimpleLogger.post(
                            context = context,
                            tag = "PrinterSettings",
                            msg = "[시스템 프린터] 연결 테스트 실패 - IP 주소 미설정"
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isTestingConnection && printerIp.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondary
                )
            ) {
                // The spinner replaces the label while a test runs. Together with the enabled
                // check, which also requires a non-empty IP, this blocks a second test until the
                // first one finishes.
                if (isTestingConnection) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = MaterialTheme.colorScheme.onSecondary
                    )
                } else {
                    Text("연결 테스트")
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 테스트 인쇄 버튼
            Button(
                onClick = {
                    if (printerIp.isNotEmpty() && testImageBitmap != null) {
                        // The flag is raised before the coroutine starts, so the next
                        // recomposition already disables the button and a quick second tap cannot
                        // submit the job twice.
                        isPrinting = true
                        statusMessage = "인쇄 작업 준비 중..."

                        SimpleLogger.post(
                            context = context,
                            tag = "PrinterSettings",
                            msg = "[시스템 프린터] 테스트 인쇄 시작 - IP: $printerIp"
                        )

                        coroutineScope.launch {
                            // Sends the caller's bitmap to the IP currently in the field. The
                            // result is a SystemPrinter.PrintResult that carries either a job id
                            // or an error.
                            val result = SystemPrinter.printPdfFromBitmap(
                                context = context,
                                bitmap = testImageBitmap,
                                ipAddress = printerIp
                            )

                            // Because this when is an expression, it must cover every PrintResult
                            // case, and a new result type would need its own branch to compile.
                            // Success shows the job id on a second line, and Failure shows the
                            // error text.
                            statusMessage = when (result) {
                                is SystemPrinter.PrintResult.Success -> {
                                    SimpleLogger.post(
                                        context = context,
                                        tag = "PrinterSettings",
                                        msg = "[시스템 프린터] 테스트 인쇄 성공 - JobID: ${result.jobId}"
                                    )
                                    "✅ 테스트 인쇄 완료!\nJob ID: ${result.jobId}"
                                }
                                is SystemPrinter.PrintResult.Failure -> {
                                    SimpleLogger.post(
                                        context = context,
                                        tag = "PrinterSettings",
                                        msg = "[시스템 프린터] ❌ 테스트 인쇄 실패 - 오류: ${result.error}"
                                    )
                                    "❌ 인쇄 실패\n오류: ${result.error}"
                                }
                            }

                            // Reset only after the message is set, so the spinner stays up until
                            // the outcome is visible.
                            isPrinting = false
                        }
                    } else if (testImageBitmap == null) {
                        statusMessage = "❌ 테스트할 이미지가 없습니다.\n먼저 이미지를 선택하세요."

                        SimpleLogger.post(
                            context = context,
                            tag = "PrinterSettings",
                            msg = "[시스템 프린터] 테스트 인쇄 실패 - 테스트 이미지 없음"
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isPrinting && printerIp.isNotEmpty() && testImageBitmap != null,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            ) {
                // The spinner is 16dp and tinted onPrimary so it stays visible on the
                // primary-coloured button.
                if (isPrinting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                } else {
                    Text("🖨️ 테스트 인쇄")
                }
            }

            // Shown whenever no bitmap was passed in, which is also exactly when the print button
            // stays disabled.
            if (testImageBitmap == null) {
                Text(
                    text = "※ 인쇄 테스트를 위해 먼저 테스트 이미지를 선택해주세요",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Separates the interactive controls from the static usage notes below.
            Divider()

            Spacer(modifier = Modifier.height(8.dp))

            // 안내 메시지
            Text(
                text = "💡 사용 방법",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 4.dp)
            )
            // Static usage steps; the last one restates the port 9100 RAW socket method already
            // named in the description at the top of the card.
            Text(
                text = "1. 프린터 이름을 입력하세요 (선택사항)\n" +
                        "2. 프린터 IP 주소를 입력하세요 (필수)\n" +
                        "3. '연결 테스트' 버튼으로 프린터 연결을 확인하세요\n" +
                        "4. 테스트 이미지를 선택한 후 '인쇄 테스트' 버튼을 클릭하세요\n" +
                        "   → Port 9100 (RAW Socket) 방식으로 PDF 직접 전송",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 18.sp,
            )
        }
    }
}
