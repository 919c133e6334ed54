package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

/**
 * WOOSIM 밝기 보정 오프셋 슬라이더 변화 핸들러
 *
 * 슬라이더 값을 상태에 동기화한다.
 *
 * @property woosimBrightnessOffsetState WOOSIM 밝기 오프셋 관찰용 MutableState
 */
internal class WoosimBrightnessOffsetChange(
    private val woosimBrightnessOffsetState: MutableState<Float>
) : (Float) -> Unit {

    /**
     * WOOSIM 밝기 보정 오프셋 수정값 이벤트 처리
     */
    override fun invoke(value: Float) {
        // Kept as the raw float. WoosimBrightnessOffsetSave truncates it to an integer only in its
        // toast.
        woosimBrightnessOffsetState.value = value
    }
}
