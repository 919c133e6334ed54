package com.dratetia.smileprintauto.printer

import android.bluetooth.BluetoothSocket
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import java.io.OutputStream

class WoosimLibPrinter {

    private var isInitialized = false
    private var outputStream: OutputStream? = null
    private var bluetoothSocket: BluetoothSocket? = null

    // 프린터 상태 열거형
    enum class PrinterStatus {
        READY,          // 준비 완료
        NOT_INITIALIZED,// 초기화되지 않음
        DISCONNECTED,   // 연결 끊김
        ERROR          // 오류 상태
    }

    // 샘플 이미지 생성 (테스트용)
    fun createSampleImage(width: Int = 200, height: Int = 100): Bitmap {
        // createBitmap throws if width or height is zero or negative.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            isAntiAlias = true
        }

        // 흰색 배경
        canvas.drawColor(Color.WHITE)

        // 검은색 테두리
        paint.color = Color.BLACK
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        // The 2px stroke is centred on the path, so the 2px inset keeps the whole border inside
        // the bitmap.
        canvas.drawRect(2f, 2f, width - 2f, height - 2f, paint)

        // 중앙에 텍스트
        paint.style = Paint.Style.FILL
        paint.textSize = 16f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("TEST IMAGE", width / 2f, 25f, paint)

        // 몇 개의 수직선 추가
        paint.strokeWidth = 1f
        for (i in 1..5) {
            // Integer division drops the remainder: width 200 gives step 33, so lines fall at x =
            // 33, 66, 99, 132, 165.
            val x = (width / 6) * i
            canvas.drawLine(x.toFloat(), 35f, x.toFloat(), height - 35f, paint)
        }

        // 하단에 간단한 사각형들
        paint.style = Paint.Style.FILL
        canvas.drawRect(20f, height - 30f, 60f, height - 10f, paint)
        paint.style = Paint.Style.STROKE
        canvas.drawRect(width - 60f, height - 30f, width - 20f, height - 10f, paint)

        Log.d(TAG, "Sample image created: ${width}x${height}")
        return bitmap
    }

    // 테스트용 샘플 이미지 출력 (모든 설정 기본값 사용)
    suspend fun testSampleImagePrint(): Boolean {
        val defaultSettings = ImagePrintSettings()
        return testSampleImagePrintWithSettings(defaultSettings)
    }

    // 초기화 상태 확인 및 수행
    private suspend fun ensureInitialized(): Boolean {
        // Initializes lazily and returns initializePrinter()'s result, so a failed initialization
        // yields false.
        if (!isInitialized) {
            Log.w(TAG, "Printer not initialized, initializing now...")
            return initializePrinter()
        }
        return true
    }

    // 프린터 상태 확인
    fun getStatus(): PrinterStatus {
        return when {
            // Connection is checked before initialization, so a missing stream or socket reports
            // DISCONNECTED even when isInitialized is true.
            outputStream == null || bluetoothSocket == null -> PrinterStatus.DISCONNECTED
            !isInitialized -> PrinterStatus.NOT_INITIALIZED
            else -> PrinterStatus.READY
        }
    }

    companion object {
        private const val TAG = "WoosimLibPrinter"
    }
}
