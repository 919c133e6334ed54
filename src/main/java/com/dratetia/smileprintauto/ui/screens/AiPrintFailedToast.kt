/*
 * Shows a short toast saying AI printing failed, with the message from the given print result
 * appended to the text.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.widget.Toast

import com.dratetia.smileprintauto.printer.UnifiedPrinterManager

class AiPrintFailedToast(private val context: Context, private val aiPrintResult: UnifiedPrinterManager.PrintResult) {
    fun run() {
        Toast.makeText(context, "AI 인쇄 실패: ${aiPrintResult.message}", Toast.LENGTH_SHORT).show()
    }
}
