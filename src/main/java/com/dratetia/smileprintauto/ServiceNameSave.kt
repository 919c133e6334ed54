package com.dratetia.smileprintauto

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * 서비스 이름 수정 완료 및 저장 버튼 클릭 핸들러
 *
 * 편집창에 입력된 텍스트를 저장 공간에 보관하며,
 * 입력 상태(`isEditingServiceName`)를 해제한다.
 *
 * @property sharedPrefs             설정값을 보관하는 SharedPreferences 인스턴스
 * @property context                 안내 메시지 토스트 출력을 위한 Context
 * @property serviceNameState        편집 완료된 서비스 이름 관찰용 MutableState
 * @property isEditingServiceNameState 이름 수정 중임을 관찰하는 MutableState
 */
internal class ServiceNameSave(
    private val sharedPrefs: SharedPreferences,
    private val context: Context,
    private val serviceNameState: MutableState<String>,
    private val isEditingServiceNameState: MutableState<Boolean>
) : () -> Unit {

    /**
     * 이름 저장 이벤트 수신 처리
     */
    override fun invoke() {
        // SharedPreferences에 서비스명 저장
        sharedPrefs.edit().putString("service_name", serviceNameState.value).apply()

        // 수정 모드 해제
        isEditingServiceNameState.value = false

        // 저장 성공 피드백 토스트 출력
        Toast.makeText(context, "타이틀이 저장되었습니다", Toast.LENGTH_SHORT).show()
    }
}
