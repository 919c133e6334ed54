/*
 * Shows a short toast telling the user that AI generation failed.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showAiGenerationFailedToast(context: Context) {
    Toast.makeText(context, "AI 생성 실패", Toast.LENGTH_SHORT).show()
}
