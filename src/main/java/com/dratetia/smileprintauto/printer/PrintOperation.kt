/*
 * Runs one print request for UnifiedPrinterManager and returns a PrintResult instead of throwing.
 * It logs the received options, may swap them for values saved under "AppSettings" preferences,
 * and then dispatches to the manager's Bixolon or Woosim print routine according to
 * manager.currentPrinterType. All input comes from the constructor values and the manager. run is
 * the only entry point.
 */
package com.dratetia.smileprintauto.printer

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import com.dratetia.smileprintauto.printer.UnifiedPrinterManager.PrintResult
import com.dratetia.smileprintauto.printer.UnifiedPrinterManager.PrinterType

/**
 * UnifiedPrinterManager.print 의 인쇄 작업.
 *
 * - 전달받은 파라미터 로그, SharedPreferences fallback, 프린터 타입별 dispatch, 예외 catch 를 담당.
 * - 실제 인쇄는 manager.printWithBixolon / printWithWoosim 안에서 실행.
 */
internal class PrintOperation(
    private val manager: UnifiedPrinterManager,
    private val bitmap: Bitmap,
    private val copies: Int,
    private val overlayPrint: Boolean,
    private val titlePrintEnabled: Boolean,
    private val serviceName: String,
    private val logoImage: Bitmap?,
    private val printDateTime: Boolean,
    private val pushDensity: Int,
    private val imageUri: Uri?
) {

    /**
     * Any Exception raised while reading preferences or printing is caught at the end and returned
     * as a failed result.
     */
    suspend fun run(): PrintResult {
        return try {
            Log.d(TAG, "")
            Log.d(TAG, "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557")
            Log.d(TAG, "║  🖨️ UnifiedPrinterManager.print() 시작           ║")
            Log.d(TAG, "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d")
            Log.d(TAG, "┌─ 전달받은 파라미터:")
            Log.d(TAG, "├─ overlayPrint: $overlayPrint")
            Log.d(TAG, "├─ titlePrintEnabled: $titlePrintEnabled")
            Log.d(TAG, "├─ serviceName: $serviceName")
            Log.d(TAG, "├─ logoImage: ${if (logoImage != null) "있음" else "없음"}")
            Log.d(TAG, "├─ printDateTime: $printDateTime")
            Log.d(TAG, "├─ copies: $copies")
            Log.d(TAG, "└─ pushDensity: $pushDensity (0인 경우 기존 로직 사용)")

            // overlay/title 둘 다 false 로 들어오면 SharedPreferences 설정을 확인하고,
            // 설정에서 둘 중 하나라도 켜져 있으면 prefs 값으로 인쇄한다.
            if (!overlayPrint && !titlePrintEnabled) {
                Log.d(TAG, "")
                Log.d(TAG, "📋 SharedPreferences 확인 중...")
                val sharedPref = manager.context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                // Defaults when a key is absent: overlay and title off, date/time on, and the
                // fixed service name.
                val finalOverlayPrintEnabled = sharedPref.getBoolean("overlay_print", false)
                val finalTitlePrintEnabled = sharedPref.getBoolean("title_print_enabled", false)
                val finalPrintDateTime = sharedPref.getBoolean("print_datetime", true)
                // getString can return null, so the elvis operator repeats the same default name.
                val finalServiceName = sharedPref.getString("service_name", "즐거운 사진 서비스")
                    ?: "즐거운 사진 서비스"
                // A logo passed by the caller wins; otherwise the manager loads one from the same
                // preferences, which may still be null.
                val finalLogoImage = logoImage ?: manager.loadLogoFromPrefs(sharedPref)

                // If the preferences also have both flags off, control falls through to the normal
                // dispatch with the caller's all-false values. Example: the caller passes
                // false/false and overlay_print is true, so printing uses overlay on plus the
                // title, date/time and service name from the preferences, ignoring the caller's
                // printDateTime and serviceName.
                if (finalOverlayPrintEnabled || finalTitlePrintEnabled) {
                    return when (manager.currentPrinterType) {
                        // On this path no imageUri argument is passed, unlike the dispatch below.
                        PrinterType.BIXOLON_USB -> manager.printWithBixolon(bitmap, copies, finalOverlayPrintEnabled,
                            finalTitlePrintEnabled, finalServiceName, finalLogoImage, finalPrintDateTime, pushDensity)
                        PrinterType.WOOSIM_BT -> manager.printWithWoosim(bitmap, copies, finalOverlayPrintEnabled,
                            finalTitlePrintEnabled, finalServiceName, finalLogoImage, finalPrintDateTime, pushDensity)
                        // Nothing is printed; the caller gets a failure with a message.
                        PrinterType.NONE -> PrintResult(false, "프린터가 설정되지 않았습니다")
                    }
                }
            }

            // Reached when the caller enabled overlay or title, or when the preferences enabled
            // neither. The caller's values, including imageUri, are passed unchanged.
            when (manager.currentPrinterType) {
                PrinterType.BIXOLON_USB -> {
                    manager.printWithBixolon(bitmap, copies, overlayPrint, titlePrintEnabled, serviceName, logoImage,
                        printDateTime, pushDensity, imageUri)
                }
                PrinterType.WOOSIM_BT -> {
                    manager.printWithWoosim(bitmap, copies, overlayPrint, titlePrintEnabled, serviceName, logoImage,
                        printDateTime, pushDensity, imageUri)
                }
                PrinterType.NONE -> {
                    PrintResult(false, "프린터가 설정되지 않았습니다")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Print failed", e)
            // Because CancellationException is also an Exception, a cancelled coroutine ends here
            // as a failed result too. A null exception message falls back to a generic text.
            PrintResult(false, e.message ?: "인쇄 실패")
        }
    }

    /**
     * Uses the manager's tag so this operation's logs appear together with the manager's.
     */
    companion object { private const val TAG = "UnifiedPrinterManager" }
}
