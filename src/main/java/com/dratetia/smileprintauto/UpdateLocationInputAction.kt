/*
 * Text-change callback that copies each new input string into the location field's Compose state.
 */
package com.dratetia.smileprintauto

internal class UpdateLocationInputAction(
    private val locationInput: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(value: String) {
        locationInput.value = value
    }
}
