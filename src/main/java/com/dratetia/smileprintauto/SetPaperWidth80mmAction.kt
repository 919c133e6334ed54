/*
 * Selects the 80 mm paper width by writing the same value to Compose state and to paper_width_mm,
 * then logs it. SetPaperWidth113mmAction writes the other option.
 */
package com.dratetia.smileprintauto

internal class SetPaperWidth80mmAction(
    private val sharedPrefs: android.content.SharedPreferences,
    private val paperWidthMm: androidx.compose.runtime.MutableState<Int>
) : () -> Unit {
    override operator fun invoke() {
        paperWidthMm.value = 80
        sharedPrefs.edit().putInt("paper_width_mm", 80).apply()
        android.util.Log.d("AdminActivity", "용지 폭을 80mm로 설정했습니다. SharedPreferences: AppSettings")
    }
}
