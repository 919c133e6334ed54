package com.dratetia.smileprintauto

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * BIXOLON 인쇄 농도 설정값 저장 버튼 클릭 핸들러
 *
 * 슬라이더로 결정된 BIXOLON 농도 값을 저장소에 보관한다.
 *
 * @property sharedPrefs        설정값을 보관하는 SharedPreferences 인스턴스
 * @property context            안내 메시지 토스트 출력을 위한 Context
 * @property bixolonDensityState 설정된 BIXOLON 슬라이더 레벨 관찰용 MutableState
 */
internal class BixolonDensitySave(
    private val sharedPrefs: SharedPreferences,
    private val context: Context,
    private val bixolonDensityState: MutableState<Int>
) : () -> Unit {

    /**
     * BIXOLON 프린터 설정값 영구 저장 이벤트 수신 처리
     */
    override fun invoke() {
        // 설정값을 SharedPreferences에 영속 저장
        sharedPrefs.edit().putInt("bixolon_density", bixolonDensityState.value).apply()

        // 사용자 피드백용 설정 완료 안내 문구 표시
        Toast.makeText(context, "BIXOLON 농도가 ${bixolonDensityState.value}로 설정되었습니다", Toast.LENGTH_SHORT).show()
    }
}
