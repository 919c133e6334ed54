/*
 * Stable counterpart of SetWoosimFastModeAction. It sets the mode to stable and stores
 * printer_delay as 35 rather than 10, with both values in one edit.
 */
package com.dratetia.smileprintauto

internal class SetWoosimStableModeAction(
    private val sharedPrefs: android.content.SharedPreferences,
    private val woosimPrintMode: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override operator fun invoke() {
        woosimPrintMode.value = "stable"
        sharedPrefs.edit()
            .putString("woosim_print_mode", "stable")
            .putInt("printer_delay", 35)
            .apply()
        android.util.Log.d("AdminActivity", "Woosim 안정 모드로 설정 (딜레이: 35ms)")
    }
}
