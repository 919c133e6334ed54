package com.dratetia.smileprintauto.database

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dratetia.smileprintauto.database.entity.PromptTemplate
import com.dratetia.smileprintauto.database.entity.PromptType
import com.dratetia.smileprintauto.database.entity.VideoInfo
import com.dratetia.smileprintauto.database.repository.VideoAnalysisRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoDaoRoundTripTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun videoInfoIsSavedListedAndSoftDeleted() = runBlocking {
        AppDatabase.clearInstance()
        val repository = VideoAnalysisRepository(context)
        // The 13 positional values the posture screen passes.
        val video = VideoInfo(0L, "device-1", "content://videos/7", "swing.mp4", null, null, 4000L, 1280, 720, 30f, null, null, null)

        val id = repository.saveVideoInfo(video)
        assertEquals(video.copy(videoId = id), repository.getVideoByPath("content://videos/7"))
        assertEquals(listOf(id), repository.getRecentVideos(10).first().map { it.videoId })

        val dao = AppDatabase.getInstance(context).videoInfoDao()
        dao.softDelete(id)
        assertEquals(0, dao.getVideoCount())
        assertEquals(true, dao.getById(id)?.isDeleted)
        AppDatabase.clearInstance()
    }

    @Test
    fun promptTemplatesKeepOneActivePerTypeAndCountUse() = runBlocking {
        val db = AppDatabase.getInMemoryDatabase(context)
        val dao = db.promptTemplateDao()
        val v1 = dao.insert(PromptTemplate(deviceId = "d", promptType = PromptType.COACHING, promptName = "기본", version = "1", content = "a"))
        val v2 = dao.insert(PromptTemplate(deviceId = "d", promptType = PromptType.COACHING, promptName = "개선", version = "2", content = "b"))

        dao.deactivateAllOfType(PromptType.COACHING)
        dao.setActive(v2, true)
        dao.incrementUsageCount(v2)
        val active = dao.getActivePrompt(PromptType.COACHING)!!
        assertEquals(v2, active.promptId)
        assertEquals(1, active.usageCount)
        assertNull(dao.getActivePrompt(PromptType.POSE_ANALYSIS))
        assertEquals(false, dao.getById(v1)!!.isActive)

        val stats = dao.getPromptStats().single()
        assertEquals(PromptType.COACHING, stats.promptType)
        assertEquals(2, stats.total)
        assertEquals(1, stats.active)
        db.close()
    }
}
