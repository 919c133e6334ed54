/*
 * Shows a long toast saying the daily usage limit was exceeded.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showDailyLimitToast(context: Context) {
    Toast.makeText(context, "일일 사용 제한 초과", Toast.LENGTH_LONG).show()
}
