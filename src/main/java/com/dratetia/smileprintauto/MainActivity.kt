package com.dratetia.smileprintauto

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dratetia.smileprintauto.ui.screens.CameraScreenRefactored
import com.dratetia.smileprintauto.ui.theme.Wspi450Theme

/**
 * 키오스크 메인 화면: 카메라 화면을 앱 테마로 표시
 */
class MainActivity : ComponentActivity() {
    companion object {
        // 제목 인쇄 설정 키 (TitlePrintEnabledToggle이 쓰는 값)
        const val KEY_TITLE_PRINT_ENABLED = "title_print_enabled"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Wspi450Theme {
                CameraScreenRefactored()
            }
        }
    }
}
