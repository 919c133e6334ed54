/*
 * Callback that sets the shared front-camera flag to false, selecting the rear lens.
 */
package com.dratetia.smileprintauto.ui.screens

import androidx.compose.runtime.MutableState

// 후면 카메라로 전환하는 콜백
internal class SetFrontCameraFalse(
    private val isFrontCameraState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setIsFrontCamera(isFrontCameraState, false)
    }
}
