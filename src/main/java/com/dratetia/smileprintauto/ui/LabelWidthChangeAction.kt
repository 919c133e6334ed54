/*
 * Text-field callback that stores the raw input without checking it. SaveLabelWidthAction parses
 * and saves it.
 */
package com.dratetia.smileprintauto.ui

import androidx.compose.runtime.MutableState

// 라벨 설정 - 값만 업데이트
internal class LabelWidthChangeAction(
    private val labelWidth: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        labelWidth.value = text
    }
}
