/*
 * Shows a short toast saying AI generation failed, each time run is called.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.widget.Toast

class AiGenerationFailedToast(private val context: Context) {
    fun run() {
        Toast.makeText(context, "AI 생성 실패", Toast.LENGTH_SHORT).show()
    }
}
