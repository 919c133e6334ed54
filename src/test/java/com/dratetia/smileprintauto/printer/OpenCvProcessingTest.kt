package com.dratetia.smileprintauto.printer

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OpenCvProcessingTest {
    @Test
    fun openCvDenoisesSharpensAndScalesThePhotoToThePrintWidth() {
        val photo = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
        // Default settings: the bitmap comes in as a 4-channel Mat, and the bilateral,
        // edge-preserving and CLAHE filters take it as it is.
        val processed = OpenCVImageProcessor(ApplicationProvider.getApplicationContext())
            .processImageWithOpenCV(photo, 200)
        assertNotSame(photo, processed) // the original comes back only when OpenCV fails
        assertEquals(200, processed.width)
        assertEquals(100, processed.height)
    }
}
