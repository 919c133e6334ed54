/*
 * Starts the IPP server service once the device finishes booting, but only when the
 * ipp_server_enabled flag in the AppSettings preferences is true.
 */
package com.dratetia.smileprintauto.ipp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * 안드로이드 부팅 완료 리시버
 * - 디바이스 부팅 시 IPP 서버 자동 시작 (기존 설정이 활성화된 경우)
 */
class BootCompletedReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootCompletedReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        // A missing flag reads as false, so the server stays off until the setting has been saved
        // as enabled.
        val enabled = prefs.getBoolean("ipp_server_enabled", false)

        if (enabled) {
            Log.d(TAG, "부팅 완료 - IPP 서버 자동 시작")
            IppServerService.start(context)
        } else {
            Log.d(TAG, "부팅 완료 - IPP 서버 비활성화 상태, 시작하지 않음")
        }
    }
}
