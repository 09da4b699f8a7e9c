package plan.jiyiho.cn.melvo.player

import android.media.audiofx.Equalizer
import android.net.Uri
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plan.jiyiho.cn.melvo.AppRestart
import plan.jiyiho.cn.melvo.AppRestart.idleUntil
import plan.jiyiho.cn.melvo.TestMusic
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.player

@RunWith(RobolectricTestRunner::class)
class PlayerControllerTest {
    private lateinit var ids: List<String>
    private val st get() = PlayerController.state.value

    private fun launch() {
        AppRestart.store(); MelvoStore.init(AppRestart.app)
        assertTrue(idleUntil(30_000) { MelvoStore.state.value.run { loaded && !scanning && songs.size == 3 } })
        PlayerController.init(AppRestart.app)
        ids = MelvoStore.state.value.songs.sortedBy { it.name }.map { it.id }
    }

    @Before fun start() {
        TestMusic.device("a.wav" to listOf("A 一", "歌手", "专辑"), "b.wav" to listOf("B 二", "歌手", "专辑"), "c.wav" to listOf("C 三", "歌手", "专辑"))
        AppRestart.player()
        launch()
    }

    @After fun stop() = AppRestart.player()

    @Test fun playsAListFromASongAndMovesThroughIt() {
        PlayerController.playFrom(ids, 1, "曲库")
        assertTrue(idleUntil { st.playing && st.songId == ids[1] })
        assertEquals(ids, st.queue); assertEquals("曲库", st.source)
        PlayerController.next(); assertTrue(idleUntil { st.songId == ids[2] })
        PlayerController.next(); assertTrue("next wraps to the first", idleUntil { st.songId == ids[0] })
        PlayerController.prev(); assertTrue(idleUntil { st.songId == ids[2] })
        PlayerController.togglePlay(); assertTrue(idleUntil { !st.playing })
        PlayerController.cycleRepeat(); assertEquals(1, st.repeat)
        PlayerController.setSpeed(9f); assertEquals(4f, st.speed)
    }

    @Test fun aTrackPlayedToItsEndCountsAFullPlayAndEntersHistory() {
        PlayerController.playFrom(ids.take(1), 0, "曲库")
        // the main clock runs ahead so that the 250 ms tick sees the track while it plays
        assertTrue(idleUntil(15_000, stepMs = 250) { st.posSec >= 7f && !st.playing })
        MelvoStore.song(ids[0])!!.let { assertEquals(1, it.fullPlays); assertEquals(1, it.plays) }
        assertEquals(listOf(ids[0]), MelvoStore.state.value.history)
    }

    @Test fun theQueueEditsAndTheResumeSurviveARestart() {
        PlayerController.playFrom(ids, 2, "歌单")
        assertTrue(idleUntil { st.playing })
        PlayerController.moveQueue(0, 1)
        assertEquals(listOf(ids[1], ids[0], ids[2]), st.queue)
        PlayerController.removeAt(0)
        PlayerController.seek(3f)
        PlayerController.togglePlay() // pauses and saves
        assertTrue(idleUntil { !st.playing })

        AppRestart.player(); launch()
        assertTrue(idleUntil(10_000) { st.songId == ids[2] })
        assertEquals(listOf(ids[0], ids[2]), st.queue)
        assertEquals("歌单", st.source); assertFalse(st.playing)
        assertEquals(3f, st.posSec, 0.5f)
    }

    @Test fun anAudioFileOpenedFromAnotherAppPlaysWithItsTagsAndIsNotCounted() {
        val file = TestMusic.wav(File(AppRestart.app.cacheDir, "shared.wav"), "分享的歌", "外部歌手")
        melvo.stubs.MediaStoreStandIn.index(file)
        val ticks = PlayerController.openPlayerTick.value
        PlayerController.playExternal(AppRestart.app, Uri.fromFile(file))
        assertTrue("$st", idleUntil(10_000) { st.metaRev > 0 })
        val song = PlayerController.current()!!
        assertTrue(song.id.startsWith("ext-"))
        assertEquals("分享的歌", song.name); assertEquals("外部歌手", MelvoStore.artistOf(song))
        assertEquals(8, song.durSec)
        assertEquals(ticks + 1, PlayerController.openPlayerTick.value)
        assertTrue(MelvoStore.isExternalMetaSettled(song.id))
        assertTrue(MelvoStore.state.value.history.isEmpty())
    }

    @Test fun theEqualizerFollowsTheStoredCurveOnThePlayersSession() {
        MelvoStore.setEqOn(true)
        MelvoStore.setEqPreset(1)
        PlayerController.playFrom(ids, 0, "曲库")
        assertTrue(EqEngine.attached)
        val eq = EqEngine::class.java.getDeclaredField("eq").apply { isAccessible = true }.get(null) as Equalizer
        assertTrue(eq.enabled)
        assertEquals(EqEngine.realBandCount, eq.numberOfBands.toInt())
        MelvoStore.setEqOn(false)
        assertFalse(eq.enabled)
    }
}
