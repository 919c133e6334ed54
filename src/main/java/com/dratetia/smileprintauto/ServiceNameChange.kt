package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

/**
 * 서비스 이름(Title) 텍스트 필드 변경 핸들러
 *
 * 입력 중인 서비스 제목 문자열의 변화를 상태에 동기화한다.
 *
 * @property serviceNameState 서비스 이름 텍스트 편집 상태 관찰용 MutableState
 */
internal class ServiceNameChange(
    private val serviceNameState: MutableState<String>
) : (String) -> Unit {

    /**
     * 텍스트 필드 입력 변경 감지 처리
     *
     * @param text 사용자가 입력한 새로운 문자열
     */
    override fun invoke(text: String) {
        // Only the in-memory state changes here. Nothing is persisted until ServiceNameSave writes
        // "service_name".
        serviceNameState.value = text
    }
}
