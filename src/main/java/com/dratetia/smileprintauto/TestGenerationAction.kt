/*
 * Runs AIManager's test call in a coroutine on the given scope and shows the returned text as a
 * long toast.
 */
package com.dratetia.smileprintauto

import android.content.Context
import com.dratetia.smileprintauto.ai.AIManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TestGenerationAction(
    private val coroutineScope: CoroutineScope,
    private val aiManager: AIManager,
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        // invoke returns once the coroutine is launched; the toast appears only after the test
        // call returns.
        coroutineScope.launch {
            val result = aiManager.testGPTDalle()
            android.widget.Toast.makeText(context, result, android.widget.Toast.LENGTH_LONG).show()
        }
    }
}
