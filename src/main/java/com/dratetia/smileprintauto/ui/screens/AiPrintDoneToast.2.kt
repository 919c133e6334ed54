/*
 * Shows a short toast saying the AI caricature print finished, on each run call.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.widget.Toast

class AiPrintDoneToast(private val context: Context) {
    fun run() {
        Toast.makeText(context, "AI 캐리커처 인쇄 완료", Toast.LENGTH_SHORT).show()
    }
}
