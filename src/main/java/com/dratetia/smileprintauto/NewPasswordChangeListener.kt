/*
 * Text-change callback that replaces the held MutableState's value with each string it receives,
 * triggering recomposition of readers.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

class NewPasswordChangeListener(
    private val newPasswordState: MutableState<String>
) : Function1<String,Unit> {
    override fun invoke(text: String) {
        newPasswordState.value = text
    }
}
