/*
 * Bitmap handler that ignores its input, for places that demand a callback but need no result.
 */
package com.dratetia.smileprintauto.ui.screens

import android.graphics.Bitmap

private object NoOpBitmapConsumer : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) = Unit
}
