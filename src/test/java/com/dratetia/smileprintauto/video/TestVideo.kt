package com.dratetia.smileprintauto.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.dratetia.smileprintauto.ai.AiServerStandIn
import com.dratetia.smileprintauto.database.AppDatabase
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * A video made for the run, handed to Robolectric's MediaMetadataRetriever shadow (the host's
 * decoder): WIDTH x HEIGHT, DURATION_MS long, one frame per millisecond showing a dark figure on a
 * white background that walks right as time passes.
 */
object TestVideo {
    const val WIDTH = 64
    const val HEIGHT = 48
    const val DURATION_MS = 1000L

    /** The figure's box in frame pixels at time t (ms). */
    fun figureBox(timeMs: Long): IntArray {
        val left = 10 + (timeMs * 30 / DURATION_MS).toInt()
        return intArrayOf(left, 8, left + 16, 40)
    }

    fun frameAt(timeMs: Long): Bitmap {
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val (l, t, r, b) = figureBox(timeMs).toList()
        Canvas(bitmap).drawRect(l.toFloat(), t.toFloat(), r.toFloat(), b.toFloat(), Paint().apply { color = Color.rgb(30, 30, 120) })
        return bitmap
    }

    fun register(context: Context, uri: Uri) {
        val source = DataSource.toDataSource(context, uri)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, DURATION_MS.toString())
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, WIDTH.toString())
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, HEIGHT.toString())
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "30")
        for (t in 0..DURATION_MS) {
            ShadowMediaMetadataRetriever.addFrame(source, t * 1000, frameAt(t))
        }
    }
}

/**
 * Set-up of the video flows: a fresh database (the singleton may still hold an earlier test's closed
 * application), [uri] registered as [TestVideo], and the AI stand-in started with its URLs and a
 * Gemini key saved. The caller stops the returned stand-in.
 */
fun startVideoFlow(context: Context, uri: Uri): AiServerStandIn {
    AppDatabase.clearInstance()
    TestVideo.register(context, uri)
    val server = AiServerStandIn().start()
    context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit().apply {
        server.settings().forEach { (k, v) -> putString(k, v) }
        putString("gemini_api_key", "gk")
    }.commit()
    return server
}

/** Runs the main looper (where the view models resume) until [condition] holds. */
fun awaitMain(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
