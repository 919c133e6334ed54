package com.dratetia.smileprintauto

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * WOOSIM 명암 대비 값 저장 버튼 클릭 핸들러
 *
 * 슬라이더로 결정된 대비(Contrast) 설정값을 SharedPreferences에 보관한다.
 *
 * @property sharedPrefs              설정값을 보관하는 SharedPreferences 인스턴스
 * @property context                  안내 메시지 토스트 출력을 위한 Context
 * @property woosimContrastLevelState 설정된 명암 대비 값을 관찰하는 MutableState
 */
internal class WoosimContrastLevelSave(
    private val sharedPrefs: SharedPreferences,
    private val context: Context,
    private val woosimContrastLevelState: MutableState<Float>
) : () -> Unit {

    /**
     * 명암 대비 설정값 저장 이벤트 수신 처리
     */
    override fun invoke() {
        // 설정값을 SharedPreferences에 보관
        sharedPrefs.edit().putFloat("woosim_contrast_level", woosimContrastLevelState.value).apply()

        // 사용자 피드백: 소수점 둘째 자리까지 대비값 표기
        val formattedLevel = String.format("%.2f", woosimContrastLevelState.value)
        // Only the displayed text is rounded, and the stored float keeps full precision, e.g.
        // 1.234f shows "1.23". String.format uses the default locale, so some locales show "1,23".
        Toast.makeText(context, "명암 대비: $formattedLevel", Toast.LENGTH_SHORT).show()
    }
}
