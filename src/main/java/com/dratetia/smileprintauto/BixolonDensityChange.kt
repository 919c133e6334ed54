package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

/**
 * BIXOLON 프린터 인쇄 농도 슬라이더 변화 핸들러
 *
 * 슬라이더 값을 정수로 변환하여 상태에 동기화한다.
 *
 * @property bixolonDensityState BIXOLON 농도 슬라이더 상태 관찰용 MutableState
 */
internal class BixolonDensityChange(
    private val bixolonDensityState: MutableState<Int>
) : (Float) -> Unit {

    /**
     * BIXOLON Density 슬라이더 값 변경 감지 처리
     */
    override fun invoke(value: Float) {
        // toInt() truncates toward zero, so a fractional slider value such as 7.9f becomes 7.
        bixolonDensityState.value = value.toInt()
    }
}
