/*
 * Singleton callback that takes an Int and discards it without effect.
 */
package com.dratetia.smileprintauto.activity

import kotlin.jvm.internal.Lambda

object VideoAnalysisScreenLambda2 : Lambda<Unit>(1), Function1<Int, Unit> {
    override fun invoke(state: Int) {
    }
}
