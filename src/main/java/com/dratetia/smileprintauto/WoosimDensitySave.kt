package com.dratetia.smileprintauto

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * WOOSIM 인쇄 농도 설정값 저장 버튼 클릭 핸들러
 *
 * 슬라이더로 결정된 레벨 설정값을 SharedPreferences에 보관한다.
 *
 * @property sharedPrefs        설정값을 보관하는 SharedPreferences 인스턴스
 * @property context            안내 메시지 토스트 호출을 위한 Context
 * @property woosimDensityState 설정된 WOOSIM 슬라이더 레벨 관찰용 MutableState
 */
internal class WoosimDensitySave(
    private val sharedPrefs: SharedPreferences,
    private val context: Context,
    private val woosimDensityState: MutableState<Int>
) : () -> Unit {

    /**
     * WOOSIM 프린터 설정값 저장 이벤트 처리
     */
    override fun invoke() {
        // 설정값을 SharedPreferences에 보관
        sharedPrefs.edit().putInt("woosim_density", woosimDensityState.value).apply()

        // 사용자 피드백용 설정 완료 문구 표시
        Toast.makeText(context, "WOOSIM 농도가 ${woosimDensityState.value}로 설정되었습니다", Toast.LENGTH_SHORT).show()
    }
}
