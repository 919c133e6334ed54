package com.dratetia.smileprintauto.ui.screens.manager

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat

/**
 * 카메라 화면 권한 관리: 카메라와 블루투스 프린터 연결에 필요한 권한
 */
class PermissionManager(private val context: Context) {

    private val requiredPermissions: Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            arrayOf(Manifest.permission.CAMERA)
        }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun hasAllPermissions(): Boolean = requiredPermissions.all { isGranted(it) }

    fun hasCameraPermission(): Boolean = isGranted(Manifest.permission.CAMERA)

    fun requestPermissions(launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
        launcher.launch(requiredPermissions.filterNot { isGranted(it) }.toTypedArray())
    }

    /**
     * The camera decides: the screen needs it, the Bluetooth permissions only serve printing.
     */
    fun handlePermissionResults(
        permissions: Map<String, Boolean>,
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ) {
        if (permissions[Manifest.permission.CAMERA] == true || hasCameraPermission()) {
            onPermissionsGranted()
        } else {
            onPermissionsDenied()
        }
    }
}
