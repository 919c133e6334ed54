package com.dratetia.smileprintauto.fcm

import android.util.Log

import java.net.InetSocketAddress
import java.net.Socket

/**
 * 시스템 프린터 IP 연결 가능 여부 1회 체크 (3초 타임아웃)
 *
 * 프린터 포트 9100 으로 소켓 연결을 시도한다.
 *
 * @return 연결 성공 true, 실패 false
 */
internal suspend fun connectToPrinterBlock(systemPrinterIp: String): Boolean {
    return try {
        Socket().apply {
            // Waits at most 3000 ms; a timeout throws and ends in the catch below.
            connect(InetSocketAddress(systemPrinterIp, 9100), 3000)
            close()
        }
        Log.d("ForegroundPrintService", "✅ 시스템 프린터 연결 가능 (IP: $systemPrinterIp)")
        true
    } catch (e: Exception) {
        Log.e("ForegroundPrintService", "❌ 시스템 프린터 연결 실패: ${e.message}")
        false
    }
}
