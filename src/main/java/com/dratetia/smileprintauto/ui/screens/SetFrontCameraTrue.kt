/*
 * Callback that sets the shared front-camera flag to true, selecting the front lens.
 */
package com.dratetia.smileprintauto.ui.screens

import androidx.compose.runtime.MutableState

// 전면 카메라로 전환하는 콜백
internal class SetFrontCameraTrue(
    private val isFrontCameraState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setIsFrontCamera(isFrontCameraState, true)
    }
}
