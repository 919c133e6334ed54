/*
 * Shows a short toast with the image-load-failure string when loading from the photo picker fails.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.widget.Toast

class PhotoPickerLoadFailed(
    private val context: Context
) : Function0<Unit> {

    override fun invoke() {
        Toast.makeText(context, context.getString(R.string.image_load_failed), Toast.LENGTH_SHORT).show()
    }

}
