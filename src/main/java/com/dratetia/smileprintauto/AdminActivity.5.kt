package com.dratetia.smileprintauto

import android.bluetooth.BluetoothDevice
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dratetia.smileprintauto.printer.BluetoothPrinterManager

/**
 * Bluetooth printer selection dialog. It asks for permissions, lists paired and discovered
 * printers in two tabs, and lets the user pick one.
 */
@Composable
fun PrinterSelectionDialog(
    bluetoothManager: BluetoothPrinterManager,
    onDismiss: () -> Unit,
    onPrinterSelected: (BluetoothDevice) -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    var pairedPrinters by remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    var discoveredPrinters by remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    var isSearching by remember { mutableStateOf(false) }
    var isPairing by remember { mutableStateOf(false) }
    var pairingDevice by remember { mutableStateOf<BluetoothDevice?>(null) }
    // Read once when the dialog first enters composition and never re-read on recomposition; after
    // that, only the permission launcher callback changes it.
    var permissionGranted by remember { mutableStateOf(bluetoothManager.hasBluetoothPermissions()) }
    var selectedTab by remember { mutableStateOf(0) } // 0: 페어링된 프린터, 1: 새 기기 검색

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        permissionGranted = permissions.values.all { it }
        if (permissionGranted) {
            // Paired printers are loaded here after a grant because the first-show effect has
            // already run and will not run again.
            pairedPrinters = bluetoothManager.searchForPairedPrinters()
        }
    }

    // Load paired printers on first show, or ask for the missing permissions
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per time the dialog is shown, using whatever
        // permissionGranted held at that moment.
        if (permissionGranted) {
            pairedPrinters = bluetoothManager.searchForPairedPrinters()
        } else {
            // When permissions are missing, the request goes out immediately instead of waiting
            // for the button below.
            permissionLauncher.launch(bluetoothManager.getRequiredPermissions())
        }
    }

    // Recomputed on every recomposition, so the confirm button only appears on the paired tab and
    // only while that list has entries.
    val isBluePairedDevice = selectedTab == 0 && !pairedPrinters.isNullOrEmpty()

    // Both ways out, tapping outside and the close button, stop discovery before calling
    // onDismiss.
    AlertDialog(
        onDismissRequest = {
            bluetoothManager.stopDiscovery()
            onDismiss()
        },
        title = { PrinterDialogTitle() },
        text = {
            if (!permissionGranted) {
                // Shown after a denial so the user can ask for the same permissions again.
                Column {
                    Text("Bluetooth 권한이 필요합니다.")

                    Spacer(modifier = Modifier.height(8.dp))

                    Button(
                        onClick = { permissionLauncher.launch(bluetoothManager.getRequiredPermissions()) }
                    ) { PrinterDialogPermissionLabel() }
                }

            } else {
                // Bluetooth가 비활성화되어 있는지 확인
                if (!bluetoothManager.isBluetoothEnabled()) {
                    Text("Bluetooth가 비활성화되어 있습니다. 설정에서 Bluetooth를 활성화해주세요.")
                } else {
                    // The column has a fixed 300 x 400 dp size, so every fillMaxSize child below
                    // fills this box and not the whole screen.
                    val heightUnit = 400
                    Column(
                        modifier = Modifier.width(300.dp).height(heightUnit.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // 탭 선택기
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top
                        ) {
                            TextButton(
                                onClick = { selectedTab = 0 },
                                colors = ButtonDefaults.textButtonColors(
                                    contentColor = if (selectedTab == 0) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.onSurface
                                )
                            ) {
                                PairedTabLabel()
                            }
                            TextButton(
                                onClick = { selectedTab = 1 },
                                colors = ButtonDefaults.textButtonColors(
                                    contentColor = if (selectedTab == 1) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.onSurface
                                )
                            ) {
                                DiscoveredTabLabel()
                            }
                        }

                        Divider()

                        // Only 0 and 1 are handled. Any other value leaves the area under the
                        // divider empty.
                        when (selectedTab) {
                            0 -> { // 페어링된 프린터 탭
                                // An empty paired list points the user to the discovery tab, since
                                // pairing from there feeds back into this list.
                                if (pairedPrinters.isEmpty()) {
                                    Box(
                                        modifier = Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            "페어링된 프린터가 없습니다.\n" +
                                                    "'새 기기 검색' 탭에서 프린터를 찾아 페어링하세요.",
                                            textAlign = TextAlign.Center
                                        )
                                    }
                                } else {
                                    LazyColumn(
                                        modifier = Modifier.fillMaxSize(),
                                        content = {
                                            pairedPrinterList(
                                                pairedPrinters,
                                                onPrinterSelected
                                            )
                                        }
                                    )
                                }
                            }

                            1 -> { // 새 기기 검색 탭
                                Column(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    // Disabled while a search runs, so a second search cannot
                                    // start on top of the first. searchPrinters only gets setters,
                                    // so this composable keeps ownership of the state.
                                    Button(
                                        onClick = {
                                            searchPrinters(
                                                coroutineScope,
                                                bluetoothManager,
                                                { isSearching = it },
                                                { discoveredPrinters = it }
                                            )
                                        },
                                        modifier = Modifier.fillMaxWidth(),
                                        enabled = !isSearching
                                    ) { SearchButtonLabel(isSearching) }

                                    Spacer(modifier = Modifier.height(8.dp))

                                    // While a search is running, the list is shown even if it is
                                    // empty, so the "nothing found" hint only appears once
                                    // searching has stopped.
                                    if (discoveredPrinters.isEmpty() && !isSearching) {
                                        Box(
                                            modifier = Modifier.fillMaxSize(),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(
                                                "검색된 기기가 없습니다.\n" +
                                                        "프린터가 검색 가능 상태인지 확인하고\n" +
                                                        "'프린터 검색' 버튼을 눌러주세요.",
                                                textAlign = TextAlign.Center
                                            )
                                        }
                                    } else {
                                        // The paired list and its setter are passed in so a
                                        // successful pairing can update the paired tab without
                                        // reopening the dialog.
                                        LazyColumn(
                                            modifier = Modifier.fillMaxSize(),
                                            content = {
                                                discoveredPrinterList(
                                                    discoveredPrinters,
                                                    isPairing,
                                                    pairingDevice,
                                                    coroutineScope,
                                                    bluetoothManager,
                                                    context,
                                                    pairedPrinters,
                                                    { isPairing = it },
                                                    { pairingDevice = it },
                                                    { pairedPrinters = it }
                                                )
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (isBluePairedDevice) {
                // Despite the connect label, this only reloads the paired list. Selection happens
                // through onPrinterSelected in the list items.
                TextButton(onClick = { pairedPrinters = bluetoothManager.searchForPairedPrinters() })
                {
                    PrinterDialogConnectLabel()
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    bluetoothManager.stopDiscovery()
                    onDismiss()
                }
            ) { PrinterDialogCloseLabel() }
        }
    )
}
