/*
 * Runs the launch sequence: it hides the system bars, initializes FirebaseConfig and starts device
 * registration on an IO coroutine whose outcome is only logged. SplashScreen then shows a
 * full-screen image and after 2500 ms calls back to start MainActivity and finish this activity.
 * Registration is not awaited, so navigation can happen before it completes.
 */
package com.dratetia.smileprintauto

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.dratetia.smileprintauto.fcm.DeviceRegistrationManager
import com.dratetia.smileprintauto.fcm.FirebaseConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import kotlinx.coroutines.delay

/**
 * 앱 시작 시 표시되는 스플래시 화면
 * - 전체 화면 모드
 * - 스플래시 종료 시 MainActivity로 이동
 * - Firebase 초기화 및 기기 등록
 */
class SplashActivity : ComponentActivity() {
    companion object {
        private const val TAG = "SplashActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 전체 화면 모드 설정 (상태바, 네비게이션바 숨김)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        // Hidden bars reappear briefly on a swipe from the edge and then hide again on their own.
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // FCM 초기화
        FirebaseConfig.initialize(this)

        // 기기 등록 시도 (백그라운드)
        registerDeviceInBackground()

        setContent {
            SplashScreen {
                // MainActivity로 이동
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                // Finishing removes the splash from the back stack, so Back from MainActivity does
                // not return here.
                finish()
            }
        }
    }

    /**
     * 백그라운드에서 기기 등록 실행
     */
    private fun registerDeviceInBackground() {
        // The scope is not bound to the activity lifecycle, so registration keeps running after
        // finish().
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "기기 등록 시작...")
                // The application context is passed because the work can outlive this activity.
                val result = DeviceRegistrationManager.registerDevice(applicationContext)

                if (result.success) {
                    Log.d(TAG, "기기 등록 성공: ${result.status}")
                } else {
                    Log.w(TAG, "기기 등록 실패: ${result.message}")
                }
            } catch (e: Exception) {
                // Any exception is caught and logged, so a registration error does not crash the
                // app or stop the launch.
                Log.e(TAG, "기기 등록 오류", e)
            }
        }
    }

}

@Composable
fun SplashScreen(onTimeout: () -> Unit) {
    // 2.5초 후에 onTimeout 호출
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect starts once when SplashScreen enters composition and does not
        // restart on recomposition.
        delay(2500)
        onTimeout()
    }

    // Fit keeps the image's aspect ratio, so it may be letterboxed on screens of a different
    // shape.
    Image(
        painter = painterResource(id = R.drawable.splash_image),
        contentDescription = "Splash Image",
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit
    )
}
