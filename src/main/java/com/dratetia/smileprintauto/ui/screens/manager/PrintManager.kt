package com.dratetia.smileprintauto.ui.screens.manager

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast
import com.dratetia.smileprintauto.printer.UnifiedPrinterManager
import com.dratetia.smileprintauto.printer.UnifiedPrinterManagerSingleton
import com.dratetia.smileprintauto.utils.printImageWithPrinter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 인쇄 작업을 관리하는 클래스
 * 프린터 인쇄 로직을 통합하고 관리합니다.
 */
class PrintManager(private val context: Context) {

    private val TAG = "PrintManager"
    private val sharedPrefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)

    /**
     * 인쇄 결과를 담는 데이터 클래스
     */
    data class PrintResult(
        val success: Boolean,
        val messages: List<String>
    )

    /**
     * Bluetooth 프린터로 이미지를 인쇄합니다.
     * 타이틀과 로고 출력 기능을 포함합니다.
     *
     * @param bitmap 인쇄할 비트맵
     * @param printer 선택된 블루투스 프린터
     * @param titlePrintEnabled 타이틀 출력 활성화 여부
     * @param serviceName 서비스 이름 (타이틀에 표시)
     * @param logoImage 타이틀과 함께 출력할 로고 이미지 (null 가능)
     * @param printDateTime 날짜/시간 출력 활성화 여부
     * @param overlayPrint 이미지 오버레이 모드 사용 여부 (타이틀과 로고를 이미지에 오버레이)
     * @param feedLines 인쇄 후 라인피드 수
     * @return 인쇄 성공 여부
     */
    suspend fun printWithBluetooth(
        bitmap: Bitmap?,
        printer: BluetoothDevice?,
        titlePrintEnabled: Boolean = false,
        serviceName: String? = null,
        logoImage: Bitmap? = null,
        printDateTime: Boolean = true,
        overlayPrint: Boolean = false,
        feedLines: Int = 3
    ): Boolean = withContext(Dispatchers.IO) {
        // Any exception from the print utility is logged and turned into false, so callers get a
        // Boolean instead of a thrown error.
        try {
            // SharedPreferences에서 스케일 옵션을 매번 새로 읽어옴
            val scaleOption = sharedPrefs.getString("print_scale_option", "width") ?: "width"

            // 인쇄 유틸리티 함수 사용 (타이틀과 로고 출력 포함)
            printImageWithPrinter(
                context = context,
                bitmap = bitmap!!,
                printer = printer!!,
                scaleOption = scaleOption,
                feedLines = feedLines,
                titlePrintEnabled = titlePrintEnabled,
                serviceName = serviceName ?: "",
                logoImage = logoImage,
                printDateTime = printDateTime,
                overlayPrint = overlayPrint
            )
        } catch (e: Exception) {
            Log.e(TAG, "Bluetooth print failed", e)
            false
        }
    }

    /**
     * UnifiedPrinterManager를 사용하여 이미지를 인쇄합니다.
     *
     * @param bitmap 인쇄할 비트맵
     * @param copies 인쇄 매수
     * @return 인쇄 성공 여부
     */
    suspend fun printWithUnifiedManager(
        bitmap: Bitmap,
        copies: Int = 1
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "===== UnifiedPrinterManager 인쇄 시작 (싱글톤) =====")
            Log.d(TAG, "이미지 크기: ${bitmap.width}x${bitmap.height}")

            // 싱글톤 인스턴스 사용
            val printerManager = UnifiedPrinterManagerSingleton.getInstance(context)

            // 프린터 연결 상태 확인
            if (!printerManager.isConnected()) {
                Log.d(TAG, "프린터가 연결되어 있지 않음 - 초기화 시도")
                printerManager.initializePrinter()
            }

            // 인쇄 수행
            val printResult = printerManager.print(bitmap, copies)

            if (printResult.success) {
                Log.d(TAG, "인쇄 성공")
                // This block runs on Dispatchers.IO, so the toast is shown from the main thread.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "인쇄 완료", Toast.LENGTH_SHORT).show()
                }
                true
            } else {
                Log.e(TAG, "인쇄 실패: ${printResult.message}")
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "인쇄 실패: ${printResult.message}",
                        Toast.LENGTH_SHORT).show()
                }
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "UnifiedPrinter 오류", e)
            // The error toast also switches to the main thread, and the exception is reported as
            // false rather than rethrown.
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "인쇄 오류: ${e.message}",
                    Toast.LENGTH_SHORT).show()
            }
            false
        }
    }

    /**
     * AI 캐리커처와 원본 사진을 함께 인쇄합니다.
     * 타이틀과 로고는 원본 이미지에만 출력합니다.
     *
     * @param originalBitmap 원본 비트맵
     * @param aiBitmap AI로 변환된 비트맵 (null 가능)
     * @param printer 선택된 블루투스 프린터
     * @param skipOriginalPrint 원본 인쇄 생략 여부
     * @param titlePrintEnabled 타이틀 출력 활성화 여부
     * @param serviceName 서비스 이름 (타이틀에 표시)
     * @param logoImage 타이틀과 함께 출력할 로고 이미지 (null 가능)
     * @param printDateTime 날짜/시간 출력 활성화 여부
     * @param overlayPrint 이미지 오버레이 모드 사용 여부 (타이틀과 로고를 이미지에 오버레이)
     * @return 인쇄 결과
     */
    suspend fun printWithAI(
        originalBitmap: Bitmap,
        aiBitmap: Bitmap?,
        printer: BluetoothDevice?,
        skipOriginalPrint: Boolean = false,
        titlePrintEnabled: Boolean = false,
        serviceName: String? = null,
        logoImage: Bitmap? = null,
        printDateTime: Boolean = true,
        overlayPrint: Boolean = false
    ): PrintResult {
        // This function does not switch dispatchers itself. Each printWithBluetooth call moves its
        // work to Dispatchers.IO.
        val messages = mutableListOf<String>()
        // Success stays true when nothing is printed. A null printer, or a skipped original with
        // no AI image, returns success with an empty message list.
        var success = true

        try {
            // 원본 이미지 인쇄 (skipOriginalPrint가 아닐 때만)
            if (!skipOriginalPrint && printer != null) {
                Log.d(TAG, "===== 원본 이미지 인쇄 =====")
                // AI 이미지가 이어서 인쇄되는 경우 원본 뒤에는 라인피드를 하지 않음
                val feedLines = if (aiBitmap != null) 0 else 3
                // A failed original print does not stop the AI print. Each print adds its own
                // message, and either failure clears success.
                val originalPrintSuccess = printWithBluetooth(
                    bitmap = originalBitmap,
                    printer = printer,
                    titlePrintEnabled = titlePrintEnabled,
                    serviceName = serviceName,
                    logoImage = logoImage,
                    printDateTime = printDateTime,
                    overlayPrint = overlayPrint,
                    feedLines = feedLines
                )

                if (originalPrintSuccess) {
                    messages.add("원본 사진 인쇄 완료")
                } else {
                    messages.add("원본 사진 인쇄 실패")
                    success = false
                }
            }

            // AI 이미지 인쇄 (있는 경우)
            if (aiBitmap != null && printer != null) {
                Log.d(TAG, "===== AI 이미지 인쇄 =====")
                // AI 이미지는 제목과 로고 없이 인쇄
                val aiPrintSuccess = printWithBluetooth(
                    bitmap = aiBitmap,
                    printer = printer,
                    titlePrintEnabled = false,  // 제목 출력 비활성화
                    printDateTime = printDateTime,
                    overlayPrint = overlayPrint,
                    feedLines = 3               // AI 이미지는 3라인 피드
                )

                if (aiPrintSuccess) {
                    messages.add("AI 캐리커처 인쇄 완료")
                } else {
                    messages.add("AI 캐리커처 인쇄 실패")
                    success = false
                }
            }

        } catch (e: Exception) {
            // Errors are recorded as a message and never rethrown, so callers always receive a
            // PrintResult, including any messages added before the failure.
            Log.e(TAG, "인쇄 처리 중 오류", e)
            success = false
            messages.add("인쇄 오류: ${e.message}")
        }

        return PrintResult(success, messages)
    }

}
