/*
 * Keeps one process-wide UnifiedPrinterManager, created on first use and initialized once when it
 * is created, and adds connection helpers on top of it. isConnectedQuick only reads the status.
 * ensureConnectedForPush runs on the IO dispatcher and, if the printer is disconnected, reconnects
 * in a way that depends on the current printer type. disconnect clears the cached reference, so
 * the next getInstance call fetches the manager and runs initializePrinter again. printMutex is
 * public so callers can serialize print jobs; nothing in this object locks it.
 */
package com.dratetia.smileprintauto.printer

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * UnifiedPrinterManager 싱글톤 패턴 구현
 * 앱 전체에서 하나의 프린터 인스턴스만 사용하도록 보장
 */
object UnifiedPrinterManagerSingleton {
    
    /**
     * Volatile makes the unlocked read in getInstance see a reference that was fully published
     * under the lock.
     */
    @Volatile
    private var instance: UnifiedPrinterManager? = null
    private const val TAG = "UnifiedPrinterSingleton"
    
    // 출력 작업 동기화를 위한 Mutex
    val printMutex = Mutex()
    
    /**
     * UnifiedPrinterManager 인스턴스 획득
     * @param context 컨텍스트 (애플리케이션 컨텍스트로 변환하여 사용)
     * @return UnifiedPrinterManager 인스턴스
     */
    fun getInstance(context: Context): UnifiedPrinterManager {
        // The field is read once outside the lock as a fast path. The second read inside
        // synchronized stops two threads that both saw null from each creating and initializing a
        // manager.
        var current = instance
        if (current == null) {
            synchronized(this) {
                current = instance
                if (current == null) {
                    Log.d(TAG, "UnifiedPrinterManager 싱글톤 생성")
                    // Passing applicationContext keeps an Activity context from being held by this
                    // long-lived object. initializePrinter finishes before the assignment on 39,
                    // so other threads only see an initialized manager.
                    current = UnifiedPrinterManager.getInstance(context.applicationContext).apply {
                        initializePrinter()
                    }
                    instance = current
                }
            }
        }
        // current is non-null on every path that reaches this line.
        return current!!
    }
    
    /**
     * 연결 상태 확인만 수행 (재연결 시도 없음)
     */
    fun isConnectedQuick(context: Context): Boolean {
        // Any failure while creating the manager or reading its status is reported as false.
        return try {
            val manager = getInstance(context)
            manager.isConnected()
        } catch (e: Exception) {
            Log.e(TAG, "연결 상태 확인 실패", e)
            false
        }
    }
    
    /**
     * 푸시용 연결 상태 확인 및 재연결 (suspend function)
     * WOOSIM 프린터의 경우 최대 10회 재시도
     */
    suspend fun ensureConnectedForPush(context: Context): Boolean = withContext(Dispatchers.IO) {
        // The whole body runs on Dispatchers.IO because it calls the reconnect and initialization
        // routines, which may block. Any exception makes the result false.
        try {
            Log.d(TAG, "===== 푸시용 스마트 연결 확인 시작 =====")
            
            val manager = getInstance(context)
            val printerType = manager.currentPrinterType
            Log.d(TAG, "현재 프린터 타입: $printerType")
            
            // 1. 우선 현재 연결 상태 확인
            var isConnected = manager.isConnected()
            Log.d(TAG, "현재 연결 상태: $isConnected")
            
            // 2. 연결되어 있지 않으면 재연결 시도
            if (!isConnected) {
                Log.d(TAG, "연결 끊어짐 감지 - 재연결 시도")
                
                when (printerType) {
                    UnifiedPrinterManager.PrinterType.BIXOLON_USB -> {
                        Log.d(TAG, "BIXOLON USB 재연결 시도")
                        isConnected = manager.reconnectBixolonForPush()
                    }
                    UnifiedPrinterManager.PrinterType.WOOSIM_BT -> {
                        // WOOSIM Bluetooth 재연결 - 최대 10회 재시도
                        Log.d(TAG, "WOOSIM BT 재연결 시도 - 최대 10회 재시도")
                        
                        val maxRetries = 10
                        var retryCount = 0
                        
                        // isConnected is false when the loop starts. The loop ends on the break
                        // after a success, or after 10 attempts.
                        while (retryCount < maxRetries && !isConnected) {
                            retryCount++
                            Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                            Log.d(TAG, "🔄 WOOSIM 연결 시도 $retryCount/$maxRetries")
                            Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                            
                            // 1. 기존 연결 완전히 해제
                            manager.disconnect()
                            // Each attempt disconnects, waits 1 s, and then runs initializePrinter
                            // again, so every try starts from a dropped link.
                            val disconnectDelay = 1000L // 1초 대기
                            Log.d(TAG, "🔌 기존 연결 해제 - ${disconnectDelay}ms 대기")
                            delay(disconnectDelay)
                            
                            // 2. 프린터 초기화 (연결 시도)
                            Log.d(TAG, "🔄 프린터 초기화 시작...")
                            manager.initializePrinter()
                            
                            // 3. 연결 대기 (재시도 횟수에 따라 점진 증가)
                            val connectDelay = (1000L + retryCount * 1000L).coerceAtMost(11000L)
                            Log.d(TAG, "⏳ 연결 대기 중... (${connectDelay}ms)")
                            delay(connectDelay)
                            
                            // 4. 연결 상태 확인
                            isConnected = manager.isConnected()
                            
                            if (isConnected) {
                                Log.d(TAG, "✅ WOOSIM 연결 성공! (시도 횟수: $retryCount/$maxRetries)")
                                break
                            } else if (retryCount < maxRetries) {
                                Log.w(TAG, "❌ WOOSIM 연결 실패 - 재시도 남음: ${maxRetries - retryCount}회")
                            } else {
                                Log.e(TAG, "❌ WOOSIM 연결 최종 실패 - 모든 재시도 소진 (${maxRetries}회)")
                            }
                        }
                    }
                    UnifiedPrinterManager.PrinterType.NONE -> {
                        Log.w(TAG, "프린터 타입이 설정되지 않음")
                        // With no printer type set, no connection is attempted.
                        isConnected = false
                    }
                }
                
                Log.d(TAG, "재연결 시도 결과: $isConnected")
            }
            
            Log.d(TAG, "===== 푸시용 스마트 연결 확인 완료: $isConnected =====")
            isConnected
            
        } catch (e: Exception) {
            Log.e(TAG, "푸시용 연결 확인 중 오류", e)
            false
        }
    }
    
    
    /**
     * 연결 해제
     */
    fun disconnect() {
        try {
            instance?.disconnect()
            instance = null
            Log.d(TAG, "UnifiedPrinterManager 싱글톤 해제")
        } catch (e: Exception) {
            Log.e(TAG, "연결 해제 중 오류", e)
        }
    }
}
