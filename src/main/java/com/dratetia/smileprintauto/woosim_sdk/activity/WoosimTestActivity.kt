/*
 * Drives a manual Bluetooth printer test screen, delegating every permission, connection and print
 * operation to WoosimPrintHelper. Startup runs permission check, then Bluetooth enablement, then
 * loading paired devices into the spinner, each step continuing in its own result callback when it
 * cannot finish at once. The spinner positions map one-to-one onto deviceList, so connecting reads
 * the selected position straight into that list. Each asynchronous helper call disables its own
 * button and re-enables it from a callback marshalled onto the UI thread.
 */
package com.dratetia.smileprintauto.woosim_sdk.activity

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.dratetia.smileprintauto.R
import com.dratetia.smileprintauto.woosim_sdk.utils.WoosimPrintHelper

/**
 * Woosim 프린터 테스트 액티비티
 * WoosimLib SDK 사용
 */
class WoosimTestActivity : Activity() {

    private lateinit var tvStatus: TextView
    private lateinit var spinnerDevices: Spinner
    private lateinit var btnRefresh: Button
    private lateinit var btnConnect: Button
    private lateinit var btnDisconnect: Button
    private lateinit var etTextToPrint: EditText
    private lateinit var btnPrintText: Button
    private lateinit var btnPrintTestImage: Button
    private lateinit var btnCutPaper: Button

    /**
     * Holds the paired printers in the same order as the spinner entries, so a spinner position is
     * also an index here; it is refilled on every refresh.
     */
    private var deviceList = mutableListOf<BluetoothDevice>()
    private var deviceAdapter: ArrayAdapter<String>? = null
    private lateinit var printHelper: WoosimPrintHelper

    companion object {
        private const val TAG = "WoosimTestActivity"
        /**
         * Request codes that tell the two result callbacks which request they are answering.
         */
        private const val REQUEST_BLUETOOTH_PERMISSIONS = 1001
        private const val REQUEST_ENABLE_BT = 1002
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_woosim_test)

        // The helper must exist before checkPermissions runs, and initViews must precede it
        // because later steps write to tvStatus.
        printHelper = WoosimPrintHelper(this)
        initViews()
        checkPermissions()
    }

    private fun initViews() {
        tvStatus = findViewById(R.id.tv_status)
        spinnerDevices = findViewById(R.id.spinner_devices)
        btnRefresh = findViewById(R.id.btn_refresh)
        btnConnect = findViewById(R.id.btn_connect)
        btnDisconnect = findViewById(R.id.btn_disconnect)
        etTextToPrint = findViewById(R.id.et_text_to_print)
        btnPrintText = findViewById(R.id.btn_print_text)
        btnPrintTestImage = findViewById(R.id.btn_print_test_image)
        btnCutPaper = findViewById(R.id.btn_cut_paper)

        // 버튼 상태 초기화
        btnDisconnect.isEnabled = false
        // Everything that needs a live connection starts disabled and is enabled only by a
        // successful connect callback.
        btnPrintText.isEnabled = false
        btnPrintTestImage.isEnabled = false
        btnCutPaper.isEnabled = false

        // 클릭 리스너 설정
        btnRefresh.setOnClickListener { refreshDeviceList() }
        btnConnect.setOnClickListener { connectToSelectedDevice() }
        btnDisconnect.setOnClickListener { disconnectPrinter() }
        btnPrintText.setOnClickListener { printText() }
        btnPrintTestImage.setOnClickListener { printTestImage() }
        btnCutPaper.setOnClickListener { cutPaper() }
    }

    private fun checkPermissions() {
        // Only the status text is set when permissions are missing; the flow continues in
        // onRequestPermissionsResult once a result arrives for REQUEST_BLUETOOTH_PERMISSIONS.
        if (!printHelper.checkBluetoothPermissions(this)) {
            updateStatus("블루투스 권한을 요청중입니다...")
        } else {
            checkBluetoothEnabled()
        }
    }

    private fun checkBluetoothEnabled() {
        if (!printHelper.isBluetoothEnabled()) {
            updateStatus("블루투스를 활성화해주세요")
            // 블루투스 활성화 요청
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // The enable request's answer is handled in onActivityResult under REQUEST_ENABLE_BT,
            // which refreshes the device list on RESULT_OK.
            @Suppress("DEPRECATION")
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        } else {
            updateStatus("블루투스 활성화됨")
            refreshDeviceList()
        }
    }

    private fun refreshDeviceList() {
        updateStatus("페어링된 프린터 검색중...")

        // Woosim 프린터 장치 목록 가져오기
        deviceList.clear()
        deviceList.addAll(printHelper.getPairedWoosimPrinters())

        // Spinner 어댑터 업데이트
        val deviceNames = if (deviceList.isEmpty()) {
            // With no printers the spinner still shows this one placeholder row, so its position 0
            // has no matching deviceList entry.
            listOf("페어링된 Woosim 프린터가 없습니다")
        } else {
            deviceList.map { "${it.name} (${it.address})" }
        }

        deviceAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, deviceNames)
        deviceAdapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerDevices.adapter = deviceAdapter

        // Reports the real list size, so the placeholder case shows a count of 0.
        updateStatus("${deviceList.size}개의 프린터를 찾았습니다")
        // Connect is disabled when only the placeholder is listed.
        btnConnect.isEnabled = deviceList.isNotEmpty()
    }

    private fun connectToSelectedDevice() {
        // Guards the placeholder case, where the spinner has a selected row but deviceList is
        // empty.
        if (deviceList.isEmpty()) {
            updateStatus("연결할 프린터가 없습니다")
            return
        }

        val selectedIndex = spinnerDevices.selectedItemPosition
        // The range check also rejects a negative position, which a spinner reports when nothing
        // is selected.
        if (selectedIndex >= 0 && selectedIndex < deviceList.size) {
            val device = deviceList[selectedIndex]
            updateStatus("${device.name}에 연결중...")
            // Disabled while connecting so a second tap cannot start a parallel attempt; only a
            // failed callback turns it back on.
            btnConnect.isEnabled = false

            val deviceAddress = device.address
            printHelper.connectToPrinter(deviceAddress) { success ->
                runOnUiThread {
                    if (success) {
                        updateStatus("${device.name}에 연결됨")
                        btnConnect.isEnabled = false
                        btnDisconnect.isEnabled = true
                        btnPrintText.isEnabled = true
                        btnPrintTestImage.isEnabled = true
                        btnCutPaper.isEnabled = true
                    } else {
                        updateStatus("연결 실패")
                        btnConnect.isEnabled = true
                    }
                }
            }
        } else {
            updateStatus("프린터를 선택해주세요")
        }
    }

    private fun disconnectPrinter() {
        // Buttons return to their pre-connection state regardless of whether a connection was
        // actually open.
        printHelper.disconnect()
        updateStatus("연결 해제됨")

        btnConnect.isEnabled = true
        btnDisconnect.isEnabled = false
        btnPrintText.isEnabled = false
        btnPrintTestImage.isEnabled = false
        btnCutPaper.isEnabled = false
    }

    private fun printText() {
        val text = etTextToPrint.text.toString()
        // Only a truly empty field is rejected; whitespace-only text is still sent to the printer.
        if (text.isEmpty()) {
            updateStatus("인쇄할 텍스트를 입력해주세요")
            return
        }

        updateStatus("텍스트 인쇄중...")
        // Re-enabled in the callback on both success and failure, so one print job runs at a time
        // from this button.
        btnPrintText.isEnabled = false

        printHelper.printText(text) { success ->
            runOnUiThread {
                if (success) {
                    updateStatus("텍스트 인쇄 완료")
                } else {
                    updateStatus("텍스트 인쇄 실패")
                }
                btnPrintText.isEnabled = true
            }
        }
    }


    private fun printTestImage() {
        updateStatus("테스트 이미지 인쇄중 (WoosimLib SDK 사용)...")
        btnPrintTestImage.isEnabled = false

        // 테스트용 비트맵 생성
        val testBitmap = createTestBitmap()

        // The bitmap is built synchronously on the UI thread before the asynchronous print call
        // starts.
        printHelper.printBitmap(testBitmap, true) { success ->
            runOnUiThread {
                if (success) {
                    updateStatus("이미지 인쇄 완료 (SDK)")
                } else {
                    updateStatus("이미지 인쇄 실패")
                }
                btnPrintTestImage.isEnabled = true
            }
        }
    }

    private fun createTestBitmap(): Bitmap {
        // Draws a 576 by 200 white image with a centred title, a bar pattern and a timestamp line.
        val width = 576
        val height = 200
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 흰색 배경
        canvas.drawColor(android.graphics.Color.WHITE)

        val paint = android.graphics.Paint().apply {
            color = android.graphics.Color.BLACK
            textSize = 40f
            isAntiAlias = true
            textAlign = android.graphics.Paint.Align.CENTER
        }

        // 텍스트 그리기
        canvas.drawText("Woosim SDK Test", width / 2f, 50f, paint)

        // 테스트 패턴 그리기
        paint.strokeWidth = 2f
        for (i in 0 until 31) {
            if (i % 2 == 0) {
                val x = 100f + i * 10
                canvas.drawLine(x, 80f, x, 150f, paint)
            }
        }

        // 테스트 번호
        paint.textSize = 20f
        // The current millisecond time makes each printout distinguishable from the previous one.
        canvas.drawText("Test Print - ${System.currentTimeMillis()}", width / 2f, 180f, paint)

        return bitmap
    }

    private fun cutPaper() {
        updateStatus("용지 커팅중...")
        btnCutPaper.isEnabled = false

        // Like the print actions, the cut button stays disabled until the helper reports back.
        printHelper.cutPaper { success ->
            runOnUiThread {
                if (success) {
                    updateStatus("용지 커팅 완료")
                } else {
                    updateStatus("용지 커팅 실패")
                }
                btnCutPaper.isEnabled = true
            }
        }
    }

    private fun updateStatus(message: String) {
        // Every status message gets the same prefix, so callers pass only the variable part.
        tvStatus.text = "상태: $message"
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_BLUETOOTH_PERMISSIONS) {
            // all() returns true on an empty grantResults, so emptiness is checked first and an
            // empty result takes the denied path.
            val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (allGranted) {
                checkBluetoothEnabled()
            } else {
                updateStatus("블루투스 권한이 필요합니다")
                Toast.makeText(this, "블루투스 권한이 거부되었습니다", Toast.LENGTH_LONG).show()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with other request codes are ignored; a cancelled request leaves the device list
        // unloaded until Refresh is tapped.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                updateStatus("블루투스가 활성화되었습니다")
                refreshDeviceList()
            } else {
                updateStatus("블루투스 활성화가 필요합니다")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes any printer connection when the screen is destroyed, including when no connection
        // was made.
        printHelper.disconnect()
    }
}
