/*
 * Persists the threshold from Compose state under woosim_threshold and echoes it in a toast. It
 * only reads the state and never changes it.
 */
package com.dratetia.smileprintauto

internal class SaveWoosimThresholdAction(
    private val sharedPrefs: android.content.SharedPreferences,
    private val context: android.content.Context,
    private val woosimThreshold: androidx.compose.runtime.MutableState<Int>
) : () -> Unit {
    override operator fun invoke() {
        // apply() writes asynchronously, so the toast does not wait for the disk write.
        sharedPrefs.edit().putInt("woosim_threshold", woosimThreshold.value).apply()
        android.widget.Toast.makeText(context, "임계값: ${woosimThreshold.value}", android.widget.Toast.LENGTH_SHORT).show()
    }
}
