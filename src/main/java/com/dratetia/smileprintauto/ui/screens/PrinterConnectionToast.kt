/*
 * Shows a long toast telling the user the printer disconnected and should be reconnected.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.widget.Toast

class PrinterConnectionToast(private val context: Context) {
    fun run() {
        Toast.makeText(context, "프린터 연결이 끊어졌습니다. 다시 연결해주세요.", Toast.LENGTH_LONG).show()
    }
}
