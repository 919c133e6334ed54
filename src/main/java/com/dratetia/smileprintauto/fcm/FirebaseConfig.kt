package com.dratetia.smileprintauto.fcm

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp

/**
 * Firebase 초기화
 * The app's manifest merges no library manifests, so FirebaseInitProvider does not run by
 * itself: the splash starts Firebase here. Without the project's google-services values
 * initializeApp answers null, and DeviceRegistrationManager's own fallbacks (empty FCM token,
 * stored device ID) take over.
 */
object FirebaseConfig {

    private const val TAG = "FirebaseConfig"

    fun initialize(context: Context) {
        try {
            if (FirebaseApp.getApps(context).isEmpty()) {
                val app = FirebaseApp.initializeApp(context)
                Log.d(TAG, if (app != null) "Firebase 초기화 완료" else "Firebase 설정 없음")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Firebase 초기화 실패", e)
        }
    }
}
