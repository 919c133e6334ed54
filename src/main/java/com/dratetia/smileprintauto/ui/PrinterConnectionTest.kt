/*
 * Builds a suspend block that checks whether the entered printer IP accepts a TCP connection on
 * port 9100 and reports the outcome through the shared Compose states. isTestingConnection is set
 * first and cleared in finally, so the flag drops on success and on every failure path.
 */
package com.dratetia.smileprintauto.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 시스템 프린터 연결 테스트 (TestConnectionClick이 launch의 block으로 실행): 프린터 IP의 포트 9100에
 * 3초 안에 연결되는지 보고, 결과를 상태 메시지와 토스트로 알린다.
 */
fun PrinterConnectionTest(
    context: Context,
    isTestingConnection: MutableState<Boolean>,
    printerIp: MutableState<String>,
    statusMessage: MutableState<String>
): suspend CoroutineScope.() -> Unit = {
    isTestingConnection.value = true
    connectingStatus(statusMessage)
    try {
        withContext(Dispatchers.IO) {
            // A SocketTimeoutException means nothing answered within 3000 ms, while a
            // ConnectException means the connection attempt was refused or failed; the catch order
            // below keeps those two cases apart before the general fallback.
            Socket().use { it.connect(InetSocketAddress(printerIp.value, 9100), 3000) }
        }
        statusMessage.value = "✅ 프린터 연결 성공!"
    } catch (e: SocketTimeoutException) {
        timeoutToast(context, statusMessage)
    } catch (e: ConnectException) {
        connectionFailureToast(context, statusMessage)
    } catch (e: Exception) {
        errorToast(e, context, statusMessage)
    } finally {
        isTestingConnection.value = false
    }
}
