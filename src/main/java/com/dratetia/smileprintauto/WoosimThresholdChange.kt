package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

/**
 * WOOSIM 프린터 임계값(Threshold) 슬라이더 수정 핸들러
 *
 * 슬라이더 값을 정수로 변환하여 상태에 동기화한다.
 *
 * @property woosimThresholdState WOOSIM 임계치 레벨 관찰용 MutableState
 */
internal class WoosimThresholdChange(
    private val woosimThresholdState: MutableState<Int>
) : (Float) -> Unit {

    /**
     * 임계값 조절 슬라이더 변화 감지 처리
     */
    override fun invoke(value: Float) {
        // toInt() truncates toward zero, so 128.9f becomes 128 and -0.5f becomes 0.
        woosimThresholdState.value = value.toInt()
    }
}
