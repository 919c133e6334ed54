package com.dratetia.smileprintauto.ui.screens

import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState

// Getters and setters of the older camera screen's state holders, used by its action classes.

internal fun readCameraProvider(state: MutableState<ProcessCameraProvider?>): ProcessCameraProvider? = state.value

internal fun readPreviewView(state: MutableState<PreviewView?>): PreviewView? = state.value

internal fun readIsFrontCamera(state: MutableState<Boolean>): Boolean = state.value

internal fun readImageCapture(state: MutableState<ImageCapture?>): ImageCapture? = state.value

internal fun setIsCountingDown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setIsFrontCamera(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
