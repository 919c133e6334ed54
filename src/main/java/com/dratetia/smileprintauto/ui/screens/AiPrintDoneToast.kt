/*
 * Shows a short toast confirming that the AI caricature print has finished.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showAiPrintDoneToast(context: Context) {
    Toast.makeText(context, "AI 캐리커처 인쇄 완료", Toast.LENGTH_SHORT).show()
}
