/*
 * Switches to the first tab by writing index 0 into the shared tab state.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

class SelectFirstTab(
    private val selectedTab: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        selectedTab.value = 0
    }

}
