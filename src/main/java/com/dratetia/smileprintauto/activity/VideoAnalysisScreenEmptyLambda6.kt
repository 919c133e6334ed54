/*
 * Supplies a shared no-argument callback that does nothing when invoked.
 */
package com.dratetia.smileprintauto.activity

import kotlin.jvm.internal.Lambda

internal object VideoAnalysisScreenEmptyLambda6 : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
    }
}
