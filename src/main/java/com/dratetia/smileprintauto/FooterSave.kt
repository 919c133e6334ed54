package com.dratetia.smileprintauto

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.util.Base64
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ipp.PrintFooterComposer
import java.io.ByteArrayOutputStream

/**
 * QR코드 및 꼬리말 설정 정보 저장 버튼 클릭 핸들러
 *
 * 편집창에 입력된 QR 주소 및 하단 설명 텍스트를 저장한다.
 * 주소가 있으면 `PrintFooterComposer`로 QR 비트맵을 생성하여 PNG로 압축한 뒤
 * Base64 문자열로 캐싱해 두고, 주소가 비어 있으면 캐시를 삭제한다.
 *
 * @property sharedPrefs        SharedPreferences 설정 저장소 인스턴스
 * @property context            안내 메시지 토스트 호출을 위한 Android Context
 * @property footerUrlState     입력된 QR 주소 관찰용 MutableState
 * @property footerDescriptionState 입력된 설명문 텍스트 관찰용 MutableState
 */
internal class FooterSave(
    private val sharedPrefs: SharedPreferences,
    private val context: Context,
    private val footerUrlState: MutableState<String>,
    private val footerDescriptionState: MutableState<String>
) : () -> Unit {

    /**
     * 꼬리말 텍스트/QR 정보 저장 이벤트 수신 처리
     */
    override fun invoke() {
        // 텍스트 정보 저장
        sharedPrefs.edit()
            .putString("footer_url", footerUrlState.value)
            .putString("footer_description", footerDescriptionState.value)
            .apply()

        // QR코드 비트맵 생성 및 캐시(Base64) 등록
        if (footerUrlState.value.isNotBlank()) {
            // If generation returns null, any earlier "footer_qr_cache" is removed so that it
            // cannot carry the previous URL.
            PrintFooterComposer.generateQrBitmap(footerUrlState.value, 300)?.let { qrBitmap ->
                val baos = ByteArrayOutputStream()
                // PNG is lossless, so the quality value 100 is ignored.
                qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
                // Base64.DEFAULT wraps the output with line breaks, so readers must decode with a
                // flag that accepts them.
                val qrBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
                sharedPrefs.edit().putString("footer_qr_cache", qrBase64).apply()
                // Recycled only after its bytes are encoded. The bitmap must not be touched
                // afterwards.
                qrBitmap.recycle()
            } ?: sharedPrefs.edit().remove("footer_qr_cache").apply()
        } else {
            // 값이 비어있으면 이전 QR 캐시 삭제
            sharedPrefs.edit().remove("footer_qr_cache").apply()
        }

        // This toast also appears when QR generation returned null.
        Toast.makeText(context, "하단 설정 저장됨", Toast.LENGTH_SHORT).show()
    }
}
