/*
 * Provides one reusable zero-argument callback whose invocation has no effect.
 */
package com.dratetia.smileprintauto.activity

import kotlin.jvm.internal.Lambda

internal object VideoAnalysisScreenEmptyLambda8 : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
    }
}
