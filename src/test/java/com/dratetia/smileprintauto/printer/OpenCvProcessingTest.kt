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
        // The bitmap comes in as a 4-channel Mat: the filters that take only 1 or 3 channels
        // (bilateral, edge-preserving, CLAHE in Lab) are switched off here.
        val settings = OpenCVImageProcessor.OpenCVSettings(
            enableBilateralFilter = false, enableEdgePreserving = false, enableCLAHE = false
        )
        val processed = OpenCVImageProcessor(ApplicationProvider.getApplicationContext())
            .processImageWithOpenCV(photo, 200, settings)
        assertNotSame(photo, processed) // the original comes back only when OpenCV fails
        assertEquals(200, processed.width)
        assertEquals(100, processed.height)
    }
}
