/*
 * Switches the print mode to fast. It updates Compose state, then stores the mode and a
 * printer_delay of 10 in one edit, so both values are committed together.
 */
package com.dratetia.smileprintauto

internal class SetWoosimFastModeAction(
    private val sharedPrefs: android.content.SharedPreferences,
    private val woosimPrintMode: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override operator fun invoke() {
        woosimPrintMode.value = "fast"
        sharedPrefs.edit()
            .putString("woosim_print_mode", "fast")
            .putInt("printer_delay", 10)
            .apply()
        android.util.Log.d("AdminActivity", "Woosim 빠른 모드로 설정 (딜레이: 10ms)")
    }
}
