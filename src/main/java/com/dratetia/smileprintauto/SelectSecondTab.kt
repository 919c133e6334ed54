/*
 * Switches to the second tab by writing index 1 into the shared tab state.
 */
package com.dratetia.smileprintauto

import androidx.compose.runtime.MutableState

class SelectSecondTab(
    private val selectedTab: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        selectedTab.value = 1
    }

}
