package com.dratetia.smileprintauto

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * 가로모드(Landscape) 자동 회전 스위치 토글 핸들러
 *
 * 설정값은 [SharedPreferences]에 "auto_rotate_landscape" 키로 영구 저장된다.
 *
 * @property sharedPrefs             설정 저장소 인스턴스
 * @property autoRotateLandscapeState 가로모드 자동 회전 설정 사용자 상태 관찰용 MutableState
 */
internal class AutoRotateLandscapeToggle(
    private val sharedPrefs: SharedPreferences,
    private val autoRotateLandscapeState: MutableState<Boolean>
) : (Boolean) -> Unit {

    /**
     * 토글 이벤트 수신 처리
     *
     * @param checked 스위치의 변경된 상태 (true = 켜짐, false = 꺼짐)
     */
    override fun invoke(checked: Boolean) {
        // 상태 변수 동기화
        autoRotateLandscapeState.value = checked

        // 설정값 저장
        sharedPrefs.edit().putBoolean("auto_rotate_landscape", checked).apply()
    }
}
