/*
 * Selects the 113 mm paper width by writing the same value to Compose state and to paper_width_mm,
 * then logs it. SetPaperWidth80mmAction writes the other option.
 */
package com.dratetia.smileprintauto

internal class SetPaperWidth113mmAction(
    private val sharedPrefs: android.content.SharedPreferences,
    private val paperWidthMm: androidx.compose.runtime.MutableState<Int>
) : () -> Unit {
    override operator fun invoke() {
        paperWidthMm.value = 113
        sharedPrefs.edit().putInt("paper_width_mm", 113).apply()
        android.util.Log.d("AdminActivity", "용지 폭을 113mm로 설정했습니다. SharedPreferences: AppSettings")
    }
}
