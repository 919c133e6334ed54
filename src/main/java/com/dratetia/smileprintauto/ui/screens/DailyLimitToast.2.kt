/*
 * Shows a long toast saying the daily usage limit was exceeded, on each run call.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.widget.Toast

class DailyLimitToast(private val context: Context) {
    fun run() {
        Toast.makeText(context, "일일 사용 제한 초과", Toast.LENGTH_LONG).show()
    }
}
