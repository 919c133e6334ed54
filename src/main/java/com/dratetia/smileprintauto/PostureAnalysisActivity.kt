/*
 * Hosts PostureAnalysisScreen inside Wspi450Theme as the activity's whole content, and the
 * screen's onBack callback finishes the activity to return to whatever launched it.
 */
package com.dratetia.smileprintauto

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dratetia.smileprintauto.ui.theme.Wspi450Theme

class PostureAnalysisActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Wspi450Theme {
                PostureAnalysisScreen(
                    onBack = { finish() }
                )
            }
        }
    }
}
