/*
 * Converts the captured bitmap to PDF bytes, sends them to the printer at the given IP, and
 * reports success or failure with a toast. An exception from either step is logged and shown as an
 * error toast instead. The finally block calls viewModel.endTask on the main thread in every
 * outcome, so the task is ended even after a failure.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast

import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DirectPrintCoroutine(
    private val capturedImage: Bitmap,
    private val systemPrinterIp: String,
    private val context: Context,
    private val viewModel: CameraViewModel
) {
    suspend fun run() {
        try {
            // PDF 생성
            val pdfBytes = createPdfFromBitmap(capturedImage)
            Log.d(
                "CameraScreen",
                "PDF 생성 완료 - 크기: ${pdfBytes.size} bytes"
            )
            // 시스템 프린터 인쇄 실행
            val success = sendRawPrintJob(systemPrinterIp, pdfBytes)
            // Toasts must be shown on the main thread, while run may be called from a background
            // dispatcher.
            withContext(Dispatchers.Main) {
                if (success) {
                    Toast.makeText(
                        context,
                        "시스템 프린터 인쇄 요청 완료",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        context,
                        "시스템 프린터 인쇄 요청 실패",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } catch (e: Exception) {
            Log.e("CameraScreen", "시스템 프린터 인쇄 오류", e)
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    context,
                    "인쇄 처리 중 오류 발생: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } finally {
            // 작업 완료
            withContext(Dispatchers.Main) {
                // This runs after success, failure and exceptions alike.
                viewModel.endTask()
            }
        }
    }
}
