/*
 * Sends the typed location to the server. Whatever the outcome, it adopts the input as the
 * displayed location and leaves edit mode. The two outcomes differ only in which toast is shown
 * and in an extra local save.
 */
package com.dratetia.smileprintauto

import com.dratetia.smileprintauto.fcm.DeviceRegistrationManager

internal suspend fun saveDeviceLocation(
    context: android.content.Context,
    locationInput: androidx.compose.runtime.MutableState<String>,
    deviceLocation: androidx.compose.runtime.MutableState<String>,
    isEditingLocation: androidx.compose.runtime.MutableState<Boolean>
    ) {
        val success = DeviceRegistrationManager.updateDeviceLocation(context, locationInput.value)
        if (success) {
            deviceLocation.value = locationInput.value
            isEditingLocation.value = false
            android.widget.Toast.makeText(
                context,
                "Location 저장 및 서버 업데이트 완료",
                android.widget.Toast.LENGTH_SHORT
            ).show()
        } else {
            android.widget.Toast.makeText(
                context,
                "서버 업데이트 실패 (로컬에만 저장됨)",
                android.widget.Toast.LENGTH_SHORT
            ).show()
            // Server update failed: keep the location locally only
            DeviceRegistrationManager.setDeviceLocation(context, locationInput.value)
            deviceLocation.value = locationInput.value
            isEditingLocation.value = false
        }
}
