/*
 * Turns saveDeviceLocation into a no-argument click callback. It launches the save in the given
 * scope, so the click returns at once while the server update runs.
 */
package com.dratetia.smileprintauto

import kotlinx.coroutines.launch

internal class SaveLocationAction(
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val locationInput: androidx.compose.runtime.MutableState<String>,
    private val deviceLocation: androidx.compose.runtime.MutableState<String>,
    private val isEditingLocation: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        // The save is a child of this scope, so cancelling the scope cancels a pending save.
        coroutineScope.launch {
            saveDeviceLocation(context, locationInput, deviceLocation, isEditingLocation)
        }
    }
}
