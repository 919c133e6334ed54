/*
 * Click callback that puts the service name into edit mode by setting its Compose flag.
 */
package com.dratetia.smileprintauto

internal class StartEditingServiceNameAction(
    private val isEditingServiceName: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        isEditingServiceName.value = true
    }
}
