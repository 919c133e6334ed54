package com.dratetia.smileprintauto

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * 프린트 하단 꼬리말(Footer) 인쇄 활성화 스위치 토글 핸들러
 *
 * 변경 결과는 [SharedPreferences]에 "footer_print_enabled" 키로 저장된다.
 *
 * @property sharedPrefs             설정 저장용 SharedPreferences 인스턴스
 * @property footerPrintEnabledState 꼬리말 인쇄 활성화 여부를 관찰하는 MutableState
 */
internal class FooterPrintToggle(
    private val sharedPrefs: SharedPreferences,
    private val footerPrintEnabledState: MutableState<Boolean>
) : (Boolean) -> Unit {

    /**
     * 토글 상태값 이벤트 수신 처리
     *
     * @param checked 토글 선택 값 (true = 하단 꼬리말 포함, false = 미포함)
     */
    override fun invoke(checked: Boolean) {
        // The state is set first so the switch redraws at once. apply() updates the in-memory
        // preferences immediately but writes to disk asynchronously, so a process kill right
        // afterwards can lose it.
        footerPrintEnabledState.value = checked
        sharedPrefs.edit().putBoolean("footer_print_enabled", checked).apply()
    }
}
