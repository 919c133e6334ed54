package com.dratetia.smileprintauto

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * 오버레이 인쇄 스위치 토글 핸들러
 *
 * 토글 상태를 [SharedPreferences]의 "overlay_print" 키로 저장하여
 * 앱 재시작 후에도 동일 상태를 유지한다.
 *
 * @property sharedPrefs     설정값을 영속 저장하는 SharedPreferences 인스턴스
 * @property overlayPrintState 오버레이 인쇄 기능의 활성/비활성 상태를 추적하는 MutableState
 */
internal class OverlayPrintToggle(
    private val sharedPrefs: SharedPreferences,
    private val overlayPrintState: MutableState<Boolean>
) : (Boolean) -> Unit {

    /**
     * 토글 이벤트 수신 처리
     *
     * @param checked 스위치의 변경된 상태 (true = 켜짐, false = 꺼짐)
     */
    override fun invoke(checked: Boolean) {
        // 내부 상태 및 화면 UI 업데이트
        overlayPrintState.value = checked

        // 상태를 앱 영속 저장소에 저장 (재시작 시 복원 가능)
        sharedPrefs.edit().putBoolean("overlay_print", checked).apply()
    }
}
