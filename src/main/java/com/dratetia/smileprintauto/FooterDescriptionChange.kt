package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

/**
 * 프린트 하단 꼬리말의 설명문 텍스트 변경 핸들러
 *
 * 입력 중인 설명 텍스트 문자열의 변화를 상태에 동기화한다.
 *
 * @property footerDescriptionState 꼬리말 설명문 텍스트 관찰용 MutableState
 */
internal class FooterDescriptionChange(
    private val footerDescriptionState: MutableState<String>
) : (String) -> Unit {

    /**
     * 텍스트 필드 입력 변경 감지 처리
     *
     * @param text 사용자가 수정 입력한 문자열
     */
    override fun invoke(text: String) {
        // Not persisted here. FooterSave stores this text under "footer_description" when saved.
        footerDescriptionState.value = text
    }
}
