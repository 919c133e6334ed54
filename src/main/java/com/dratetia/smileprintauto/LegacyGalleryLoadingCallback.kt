/*
 * Copies each loading flag it receives into the Compose state so observers recompose when it
 * changes.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

class LegacyGalleryLoadingCallback(
    private val isLoading: MutableState<Boolean>
) : Function1<Boolean, Unit> {

    override fun invoke(loading: Boolean) {
        isLoading.value = loading
    }

}
