package com.dratetia.smileprintauto.ui.screens.state

import android.bluetooth.BluetoothDevice

/**
 * 카메라 화면 상태 관리 데이터 클래스
 */
data class CameraScreenState(
    // Camera related state
    val isFrontCamera: Boolean = false,
    val hasCameraPermission: Boolean = false,
    val isCountingDown: Boolean = false,
    val countdownValue: Int = 3,
    val capturedImage: android.graphics.Bitmap? = null,
    val capturedImageUri: android.net.Uri? = null,
    val showCapturedImage: Boolean = false,
    val progressiveImageBitmap: android.graphics.Bitmap? = null,
    val isAIGenerating: Boolean = false,
    val isAIGenerated: Boolean = false,
    val showProgressiveImage: Boolean = false,
    val queueMessage: String? = null,
    val showAIPreviewDialog: Boolean = false,
    val aiPreviewBitmap: android.graphics.Bitmap? = null,
    
    // Printer related state
    val connectedPrinter: BluetoothDevice? = null,
    val isPrinting: Boolean = false,
    val autoConnectAttempted: Boolean = false,
    val printerConnected: Boolean = false,
    val isPrinterInitialized: Boolean = false,
    
    // Printer settings state
    val printerType: String = "None",
    val printerStatus: String = "not_configured",
    val serviceName: String = "즐거운 사진 서비스",
    val logoImage: android.graphics.Bitmap? = null,
    val currentDateTime: String = "",
    
    // Password dialog state
    val showPasswordDialog: Boolean = false,
    val passwordInput: String = "",
    val passwordError: Boolean = false
)
