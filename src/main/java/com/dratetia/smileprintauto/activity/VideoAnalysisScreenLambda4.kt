/*
 * Singleton callback that takes a Long and ignores it entirely.
 */
package com.dratetia.smileprintauto.activity

import kotlin.jvm.internal.Lambda

object VideoAnalysisScreenLambda4 : Lambda<Unit>(1), Function1<Long, Unit> {
    override fun invoke(state: Long) {
    }
}
