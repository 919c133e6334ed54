/*
 * Shows PromptEditorScreen under Wspi450Theme as the activity content, and closes the activity
 * through finish() when the screen invokes onBack.
 */
package com.dratetia.smileprintauto

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dratetia.smileprintauto.ui.theme.Wspi450Theme

class PromptEditorActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Wspi450Theme {
                PromptEditorScreen(onBack = { finish() })
            }
        }
    }
}
