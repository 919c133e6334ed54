/*
 * Text-change callback that writes each received string straight into the held MutableState, so
 * composables reading it recompose.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

class ConfirmPasswordChangeListener(
    private val confirmPasswordState: MutableState<String>
) : Function1<String,Unit> {
    override fun invoke(text: String) {
        confirmPasswordState.value = text
    }
}
