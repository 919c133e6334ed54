/*
 * Suspends while DeviceRegistrationManager fetches the device ID, then publishes it into Compose
 * state for the UI.
 */
package com.dratetia.smileprintauto

import com.dratetia.smileprintauto.fcm.DeviceRegistrationManager

internal suspend fun loadDeviceId(context: android.content.Context, deviceId: androidx.compose.runtime.MutableState<String>) {
    val id = DeviceRegistrationManager.getDeviceId(context)
    deviceId.value = id
}
