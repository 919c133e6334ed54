/*
 * Shows a short toast with the exception message; a null message appears as "null" in the text.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.widget.Toast

internal suspend fun showPrintError(context: Context, e: Exception) {
  Toast.makeText(context, "인쇄 오류: ${e.message}", Toast.LENGTH_SHORT).show()
}
