package com.dratetia.smileprintauto

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * WOOSIM 밝기 보정 오프셋 값 저장 버튼 클릭 핸들러
 *
 * 슬라이더로 결정된 오프셋 값을 로컬 저장소에 보관한다.
 *
 * @property sharedPrefs                SharedPreferences 설정 저장소 인스턴스
 * @property context                    안내 메시지 토스트 출력을 위한 Context
 * @property woosimBrightnessOffsetState 설정된 WOOSIM 오프셋 값을 추적하는 MutableState
 */
internal class WoosimBrightnessOffsetSave(
    private val sharedPrefs: SharedPreferences,
    private val context: Context,
    private val woosimBrightnessOffsetState: MutableState<Float>
) : () -> Unit {

    /**
     * 밝기 보정 오프셋 설정값 영구 저장 이벤트 수신 처리
     */
    override fun invoke() {
        // 설정값을 SharedPreferences에 보관
        sharedPrefs.edit().putFloat("woosim_brightness_offset", woosimBrightnessOffsetState.value).apply()

        // 사용자 피드백: 정수로 변환한 오프셋 값 표시
        Toast.makeText(context, "밝기 오프셋: ${woosimBrightnessOffsetState.value.toInt()}", Toast.LENGTH_SHORT).show()
    }
}
