package com.dratetia.smileprintauto.fcm

import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * FCM 메시지 수신 서비스
 * 인쇄 푸시를 받으면 ForegroundPrintService를 시작하고, 새 토큰은 서버에 갱신한다.
 */
class PrintMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "PrintMessagingService"
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        Log.d(TAG, "푸시 수신: $data")
        val jobId = data["jobId"]
        if (jobId.isNullOrEmpty()) {
            Log.w(TAG, "jobId 없음 - 무시")
            return
        }

        // The extras carry the names ForegroundPrintService.onStartCommand reads; the numbers go
        // in as Int, and a missing one is left out so the service's default applies.
        val intent = Intent(this, ForegroundPrintService::class.java).apply {
            putExtra("jobId", jobId)
            data["imageUrl"]?.let { putExtra("imageUrl", it) }
            data["imageHash"]?.let { putExtra("imageHash", it) }
            data["printer_ip"]?.let { putExtra("printer_ip", it) }
            for (key in listOf("priority", "density", "page_width", "page_height", "print_count")) {
                data[key]?.toIntOrNull()?.let { putExtra(key, it) }
            }
        }
        ContextCompat.startForegroundService(this, intent)
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "새 FCM 토큰: $token")
        scope.launch {
            DeviceRegistrationManager.updateFcmToken(this@PrintMessagingService, token)
        }
    }
}
