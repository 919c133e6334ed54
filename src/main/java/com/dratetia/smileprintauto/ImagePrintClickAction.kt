/*
 * Turns a print click into a print job for the currently selected image, routed by the printer
 * type string. The bitmap is read before a coroutine is launched in the given scope. Inside it,
 * "WOOSIM" and "WSP" go to printDirectlyToPrinter with their own printer object. "WOOSIMLIB" and
 * any other value go to printWithWoosimLibAndSettings, with image settings built from the current
 * width, threshold, density, dithering and processing states. Each route passes its own start,
 * done and error callback objects, all built over isPrinting and connectionStatus. With no image
 * selected, only a toast is shown.
 */
package com.dratetia.smileprintauto

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.printer.BluetoothPrinterManager
import com.dratetia.smileprintauto.printer.WSPi450Printer
import com.dratetia.smileprintauto.printer.WoosimLibPrinter
import com.dratetia.smileprintauto.printer.WoosimPrinter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing () -> Unit lets an instance be passed wherever a click lambda is expected. The
 * MutableState holders are kept, not their values, so invoke uses whatever values are current when
 * the job runs.
 */
internal class ImagePrintClickAction(
    private val thisColumn: ColumnScope,
    private val selectedImageBitmap: MutableState<Bitmap?>,
    private val coroutineScope: CoroutineScope,
    private val bluetoothManager: BluetoothPrinterManager,
    private val woosimPrinter: WoosimPrinter,
    private val woosimLibPrinter: WoosimLibPrinter,
    private val wspPrinter: WSPi450Printer,
    private val printerType: MutableState<String>,
    private val connectedPrinter: MutableState<BluetoothDevice?>,
    private val titlePrintEnabled: MutableState<Boolean>,
    private val serviceName: MutableState<String>,
    private val logoImage: MutableState<Bitmap?>,
    private val isPrinting: MutableState<Boolean>,
    private val connectionStatus: MutableState<String>,
    private val context: Context,
    private val widthScale: MutableState<Float>,
    private val threshold: MutableState<Int>,
    private val selectedDensity: MutableState<WoosimLibPrinter.ImageDensity>,
    private val dithering: MutableState<Boolean>,
    private val useAdvancedProcessing: MutableState<Boolean>,
    private val printSettings: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The bitmap is captured once here, so the coroutine prints this image even if the
        // selection changes later. The other states are read only when the coroutine body runs.
        val bitmap = selectedImageBitmap.value
        if (bitmap != null) {
            // launch returns at once, so invoke never waits for printing to finish. Any completion
            // or failure reaches the UI only through the callbacks passed below.
            coroutineScope.launch {
                // 프린터 타입에 따라 적절한 인쇄 방법 선택
                when (printerType.value) {
                    "WOOSIM" -> {
                        // Callbacks are passed in start, done, error order; each is built over
                        // the same isPrinting and connectionStatus states, which they can update.
                        printDirectlyToPrinter(
                            bluetoothManager,
                            woosimPrinter,
                            printerType.value,
                            bitmap,
                            connectedPrinter.value,
                            titlePrintEnabled.value,
                            serviceName.value,
                            logoImage.value,
                            PrintStart(isPrinting, connectionStatus),
                            PrintDone(isPrinting, connectionStatus),
                            PrintError(context, isPrinting, connectionStatus)
                        )
                        // This return leaves only the launch lambda, not invoke. It skips the
                        // fallback WoosimLib print after the when, which would otherwise print the
                        // image a second time.
                        return@launch
                    }
                    "WSP" -> {
                        // This is the same call shape as the WOOSIM branch, but it passes
                        // wspPrinter and the Repeat callback variants. Both branches forward
                        // printerType.value, so the callee receives "WSP" here.
                        printDirectlyToPrinter(
                            bluetoothManager,
                            wspPrinter,
                            printerType.value,
                            bitmap,
                            connectedPrinter.value,
                            titlePrintEnabled.value,
                            serviceName.value,
                            logoImage.value,
                            PrintStartRepeat(isPrinting, connectionStatus),
                            PrintDoneRepeat(isPrinting, connectionStatus),
                            PrintErrorRepeat(context, isPrinting, connectionStatus)
                        )
                        return@launch
                    }
                    "WOOSIMLIB" -> {
                        // WoosimLib 고급 인쇄 로직
                        val imageSettings = WoosimLibPrinter.ImagePrintSettings(
                            widthScale.value,
                            threshold.value,
                            selectedDensity.value,
                            dithering.value,
                            useAdvancedProcessing.value
                        )
                        // This route takes no printer-type string and no bluetoothManager. It
                        // takes the image settings, the printSettings flag and the connected
                        // device, with the WoosimPrint callback variants.
                        printWithWoosimLibAndSettings(
                            woosimLibPrinter,
                            bitmap,
                            imageSettings,
                            printSettings.value,
                            titlePrintEnabled.value,
                            serviceName.value,
                            logoImage.value,
                            connectedPrinter.value,
                            WoosimPrintStart(isPrinting, connectionStatus),
                            WoosimPrintDone(isPrinting, connectionStatus),
                            WoosimPrintError(context, isPrinting, connectionStatus)
                        )
                        // This return also keeps the fallback below from running a second print.
                        return@launch
                    }
                }
                
                // 기본값 또는 알 수 없는 경우 WoosimLib 사용
                val imageSettings = WoosimLibPrinter.ImagePrintSettings(
                    widthScale.value,
                    threshold.value,
                    selectedDensity.value,
                    dithering.value,
                    useAdvancedProcessing.value
                )
                // Reached only when printerType matches none of the three names, so any other type
                // (SYSTEM_PRINTER, BIXOLON) still prints through WoosimLib with the Basic callbacks.
                printWithWoosimLibAndSettings(
                    woosimLibPrinter,
                    bitmap,
                    imageSettings,
                    printSettings.value,
                            titlePrintEnabled.value,
                            serviceName.value,
                            logoImage.value,
                    connectedPrinter.value,
                    BasicPrintStart(isPrinting, connectionStatus),
                    BasicPrintDone(isPrinting, connectionStatus),
                    BasicPrintError(context, isPrinting, connectionStatus)
                )
            }
        } else {
            // In this branch no coroutine is launched and isPrinting and connectionStatus are left
            // as they were. The message comes from the no_image_selected string resource.
            Toast.makeText(
                context,
                context.getString(R.string.no_image_selected),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
