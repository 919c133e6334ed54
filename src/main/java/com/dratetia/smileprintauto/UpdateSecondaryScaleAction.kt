/*
 * Copies the given value into secondaryScale of the shared AI settings without saving; a separate
 * save action stores it.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AISettings

internal class UpdateSecondaryScaleAction(
    private val aiSettingsState: MutableState<AISettings>
) : (Float) -> Unit {

    override fun invoke(value: Float) {
        aiSettingsState.value = aiSettingsState.value.copy(secondaryScale = value)
    }
}
