package com.dratetia.smileprintauto

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.printer.BluetoothPrinterManager
import com.dratetia.smileprintauto.printer.WoosimLibPrinter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These accessors only read or write the given state's value.
 */
private fun getPairedPrinters(list: MutableState<List<BluetoothDevice>>): List<BluetoothDevice> {
    return list.value
}

private fun setPairedPrinters(list: MutableState<List<BluetoothDevice>>, value: List<BluetoothDevice>) {
    list.value = value
}

private fun getDiscoveredPrinters(list: MutableState<List<BluetoothDevice>>): List<BluetoothDevice> {
    return list.value
}

private fun setDiscoveredPrinters(list: MutableState<List<BluetoothDevice>>, value: List<BluetoothDevice>) {
    list.value = value
}

private fun getIsSearching(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setIsSearching(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getIsPairing(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setIsPairing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPairingDevice(state: MutableState<BluetoothDevice?>): BluetoothDevice? {
    return state.value
}

private fun setPairingDevice(state: MutableState<BluetoothDevice?>, value: BluetoothDevice?) {
    state.value = value
}

private fun getPermissionGranted(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPermissionGranted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSelectedTab(state: MutableState<Int>): Int {
    return state.value
}

private fun setSelectedTab(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun startDiscovery(coroutineScope:  CoroutineScope,
                           bluetoothManager: BluetoothPrinterManager,
                           isSearching: MutableState<Boolean>,
                           discoveredPrinters: MutableState<List<BluetoothDevice>>,) {
    coroutineScope.launch {
        setIsSearching(isSearching, true)
        // Results from an earlier scan are cleared before the new one starts.
        setDiscoveredPrinters(discoveredPrinters, emptyList())

        bluetoothManager.discoverPrinters(

            // 기기 발견시 콜백 => 최신 발견 장치 목록 갱신
            onDeviceFound = { device ->
                setDiscoveredPrinters(discoveredPrinters,
                    getDiscoveredPrinters(discoveredPrinters).toMutableList().apply {
                        // The same device can be reported more than once during a scan, so it is
                        // matched by address and added only once. Building a new list and
                        // assigning it replaces the state value instead of changing the old list
                        // in place.
                        if (!any { it.address == device.address }) add(device)
                    }
                )
            },
            // SCAN 종료 시 콜백
            onDiscoveryFinished = {
                setIsSearching(isSearching, false)
            }
        )
    }
}

private fun pairWithDevice(coroutineScope:  CoroutineScope,
                           bluetoothManager: BluetoothPrinterManager,
                           context: Context,
                           isPairing: MutableState<Boolean>,
                           pairingDevice: MutableState<BluetoothDevice?>,
                           pairedPrinters: MutableState<List<BluetoothDevice>>,
                           discoveredPrinters: MutableState<List<BluetoothDevice>>,
                           device: BluetoothDevice) {
    coroutineScope.launch {
        setIsPairing(isPairing, true)
        setPairingDevice(pairingDevice, device)

        try {
            try {
                val success = bluetoothManager.pairWithDevice(device)

                if (success) {
                    Toast.makeText(context, "${device.name} 페어링 성공", Toast.LENGTH_SHORT).show()

                    // 페어링된 목록 갱신
                    setPairedPrinters(pairedPrinters, bluetoothManager.searchForPairedPrinters())

                    // 발견 목록에서 페어링된 기기 제거
                    setDiscoveredPrinters(discoveredPrinters,
                        getDiscoveredPrinters(discoveredPrinters)
                            .filter { it.address != device.address }
                    )
                } else {
                    Toast.makeText(context, "${device.name} 페어링 실패", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "페어링 오류: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        } finally {
            // This runs on success, failure and exception alike, so the pairing flags never stay
            // set after an attempt.
            setIsPairing(isPairing, false)
            setPairingDevice(pairingDevice, null)
        }
    }
}

/**
 * Method names must match "ESC_STAR" or "COLUMN_PRINTING" exactly, including case. Returns true
 * only when the printer call succeeded; every failure path reports through onError and returns
 * false.
 */
private suspend fun printImageWithMethod(
    woosimLibPrinter: WoosimLibPrinter,
    bitmap: Bitmap,
    method: String,
    onComplete: () -> Unit,
    onError: (String) -> Unit
): Boolean {
    return try {
        val success = when (method) {
            "ESC_STAR" -> {
                // ESC/POS 이미지 인쇄 방식
                woosimLibPrinter.printImage(bitmap)
            }
            "COLUMN_PRINTING" -> {
                // 열 방식 인쇄
                woosimLibPrinter.printImageWithColumnMethod(bitmap)
            }
            else -> {
                onError("알 수 없는 인쇄 방식: $method")
                // An unknown method returns from the whole function here, so onComplete is never
                // called and the success check below is skipped. onError still fires exactly once.
                return false
            }
        }

        if (success) {
            onComplete()
        } else {
            onError("인쇄 실패")
        }
        success
    } catch (e: Exception) {
        // A thrown exception becomes an error message and a false result rather than propagating.
        onError("인쇄 중 오류: ${e.message}")
        false
    }
}
