package com.dratetia.smileprintauto

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * 로고 이미지 선택기 호출 핸들러
 *
 * @property logoPickerLauncher 이미지 선택용 ActivityResultLauncher 객체
 */
internal class LogoPickerOpener(
    private val logoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {

    /**
     * 로고 선택기 실행 이벤트 수신 처리
     */
    override fun invoke() {
        // 모든 종류의 이미지(image/*)를 선택할 수 있도록 선택기 실행
        logoPickerLauncher.launch("image/*")
    }
}
