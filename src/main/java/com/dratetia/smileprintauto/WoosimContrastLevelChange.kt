package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

/**
 * WOOSIM 명암 대비 슬라이더 변화 핸들러
 *
 * 슬라이더 값을 상태에 동기화한다.
 *
 * @property woosimContrastLevelState WOOSIM 명암 대비 레벨 관찰용 MutableState
 */
internal class WoosimContrastLevelChange(
    private val woosimContrastLevelState: MutableState<Float>
) : (Float) -> Unit {

    /**
     * WOOSIM 명암 대비 보정값 수정 감지 처리
     */
    override fun invoke(value: Float) {
        // Kept unrounded. WoosimContrastLevelSave rounds it to two decimals only in its toast.
        woosimContrastLevelState.value = value
    }
}
