/*
 * Holds the camera screen's button visibility flags and print options as one immutable value,
 * which loadCameraSettings builds from shared preferences.
 */
package com.dratetia.smileprintauto.ui.screens.state

/**
 * Every flag defaults to false except printDateTime, which defaults to true.
 */
data class CameraSettingsState(
    val showFrontCameraButton: Boolean = false,
    val showRearCameraButton: Boolean = false,
    val showGalleryButton: Boolean = false,
    val showSystemCameraButton: Boolean = false,
    val showSystemCameraVideoButton: Boolean = false,
    val showWidthScaleButton: Boolean = false,
    val showPreviewButton: Boolean = false,
    val showGallerySaveButton: Boolean = false,
    val titlePrintEnabled: Boolean = false,
    val printDateTime: Boolean = true,
    val overlayPrint: Boolean = false
)
