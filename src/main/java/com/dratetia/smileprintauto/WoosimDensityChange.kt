package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

/**
 * WOOSIM 프린터 인쇄 농도 슬라이더 변화 핸들러
 *
 * 슬라이더 값을 정수로 변환하여 상태에 동기화한다.
 *
 * @property woosimDensityState WOOSIM 농도 조절 레벨 관찰용 MutableState
 */
internal class WoosimDensityChange(
    private val woosimDensityState: MutableState<Int>
) : (Float) -> Unit {

    /**
     * WOOSIM 농도 슬라이더 조작 감지 처리
     */
    override fun invoke(value: Float) {
        // toInt() truncates toward zero, so a fractional slider value such as 7.9f becomes 7.
        woosimDensityState.value = value.toInt()
    }
}
