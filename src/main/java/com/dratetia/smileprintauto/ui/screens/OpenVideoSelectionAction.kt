/*
 * Starts VideoSelectionActivity from the given context with an explicit intent.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.content.Intent
import com.dratetia.smileprintauto.activity.VideoSelectionActivity

internal class OpenVideoSelectionAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        val intent = Intent(context, VideoSelectionActivity::class.java)
        // No new-task flag is added, so the context must be an Activity context.
        context.startActivity(intent)
    }
}
