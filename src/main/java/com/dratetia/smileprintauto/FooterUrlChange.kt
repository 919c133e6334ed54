package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

/**
 * 프린트 하단 꼬리말의 QR 코드 URL 텍스트 변경 핸들러
 *
 * 입력 중인 QR 주소 문자열의 변화를 상태에 동기화한다.
 *
 * @property footerUrlState 꼬리말 QR 코드 주소 텍스트 편집 상태 관찰용 MutableState
 */
internal class FooterUrlChange(
    private val footerUrlState: MutableState<String>
) : (String) -> Unit {

    /**
     * 텍스트 필드 입력값 변경 감지 처리
     *
     * @param text 수정된 QR 주소 텍스트 문자열
     */
    override fun invoke(text: String) {
        // Not persisted here. FooterSave stores "footer_url" and rebuilds or removes the QR cache
        // from it.
        footerUrlState.value = text
    }
}
