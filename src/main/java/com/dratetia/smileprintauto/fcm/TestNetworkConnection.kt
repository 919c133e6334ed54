/*
 * Checks on the IO dispatcher whether a host answers a reachability probe within three seconds,
 * returning false on no answer or any exception.
 */
package com.dratetia.smileprintauto.fcm

import android.util.Log

import java.net.InetAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun testNetworkConnectionBlock(
    ipAddress: String
): Boolean = withContext(Dispatchers.IO) {
    try {
        Log.d("ForegroundPrintService", "🔍 IP 연결 테스트: $ipAddress (타임아웃: 3초)")

        // getByName also accepts hostnames; an unresolvable name throws and is caught below as
        // false.
        val isReachable = InetAddress.getByName(ipAddress).isReachable(3000)

        if (isReachable) {
            Log.d("ForegroundPrintService", "✅ IP 연결 가능")
        } else {
            Log.d("ForegroundPrintService", "❌ IP 연결 불가")
        }

        return@withContext isReachable
    } catch (e: Exception) {
        Log.e("ForegroundPrintService", "❌ IP 연결 테스트 실패: ${e.message}", e)
        return@withContext false
    }
}
