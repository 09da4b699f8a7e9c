/*
 * Runs PlayerController against three scanned WAV tracks and checks playback, queue edits,
 * resuming after a restart, playing a file opened from another app, the equalizer, and where a
 * track's sound begins. The flow is always the same: the store scans and loads the songs, then
 * PlayerController.init, then playFrom or playExternal, then idleUntil waits on state.value.
 * AppRestart.player() is called before and after each test, so the controller starts fresh every
 * time.
 */
package plan.jiyiho.cn.melvo.player

import android.media.MediaFormat
import android.media.audiofx.Equalizer
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import plan.jiyiho.cn.melvo.AppRestart
import plan.jiyiho.cn.melvo.AppRestart.idleUntil
import plan.jiyiho.cn.melvo.TestMusic
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.player

@RunWith(RobolectricTestRunner::class)
class PlayerControllerTest {
    private lateinit var ids: List<String>
    /**
     * Reads PlayerController.state.value anew on each use, so every idleUntil condition sees the
     * current value.
     */
    private val st get() = PlayerController.state.value

    /**
     * The controller is initialised only after the store has finished loading and scanning all
     * three songs. Sorting by name ("A 一", "B 二", "C 三") makes ids[0..2] the files a, b and c.
     */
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
        // Playback starts at index 1 of the full list, so ids[1] plays and the queue is all three
        // ids.
        PlayerController.playFrom(ids, 1, "曲库")
        assertTrue(idleUntil { st.playing && st.songId == ids[1] })
        assertEquals(ids, st.queue); assertEquals("曲库", st.source)
        PlayerController.next(); assertTrue(idleUntil { st.songId == ids[2] })
        PlayerController.next(); assertTrue("next wraps to the first", idleUntil { st.songId == ids[0] })
        // From ids[0] at the head of the queue, prev goes back to the last item, ids[2].
        PlayerController.prev(); assertTrue(idleUntil { st.songId == ids[2] })
        PlayerController.togglePlay(); assertTrue(idleUntil { !st.playing })
        // Repeat starts at 0, so one cycle gives 1.
        PlayerController.cycleRepeat(); assertEquals(1, st.repeat)
        // A speed of 9 is capped at 4.
        PlayerController.setSpeed(9f); assertEquals(4f, st.speed)
    }

    @Test fun aTrackPlayedToItsEndCountsAFullPlayAndEntersHistory() {
        PlayerController.playFrom(ids.take(1), 0, "曲库")
        // the main clock runs ahead so that the 250 ms tick sees the track while it plays
        assertTrue(idleUntil(15_000, stepMs = 250) { st.posSec >= 7f && !st.playing })
        // The track must count as one play and one full play, because it was heard to its end.
        MelvoStore.song(ids[0])!!.let { assertEquals(1, it.fullPlays); assertEquals(1, it.plays) }
        assertEquals(listOf(ids[0]), MelvoStore.state.value.history)
    }

    @Test fun theQueueEditsAndTheResumeSurviveARestart() {
        PlayerController.playFrom(ids, 2, "歌单")
        assertTrue(idleUntil { st.playing })
        // [ids[0], ids[1], ids[2]] becomes [ids[1], ids[0], ids[2]]. The playing ids[2] stays at
        // index 2.
        PlayerController.moveQueue(0, 1)
        assertEquals(listOf(ids[1], ids[0], ids[2]), st.queue)
        PlayerController.moveQueue(2, 0) // the playing song dragged to the top plays on
        assertEquals(listOf(ids[2], ids[1], ids[0]), st.queue)
        assertEquals(ids[2], st.songId); assertEquals(0, st.queueIndex); assertTrue(st.playing)
        // Removes ids[1], leaving [ids[2], ids[0]] with ids[2] still playing.
        PlayerController.removeAt(1)
        PlayerController.seek(3f)
        PlayerController.togglePlay() // pauses and saves
        assertTrue(idleUntil { !st.playing })

        // Resets the controller and launches again. The resume plan saved on pause must bring back
        // the queue, the source, the paused state and a position near 3 s.
        AppRestart.player(); launch()
        assertTrue(idleUntil(10_000) { st.songId == ids[2] })
        assertEquals(listOf(ids[2], ids[0]), st.queue)
        assertEquals("歌单", st.source); assertFalse(st.playing)
        assertEquals(3f, st.posSec, 0.5f)
    }

    @Test fun anAudioFileOpenedFromAnotherAppPlaysWithItsTagsAndIsNotCounted() {
        // Writes a tagged WAV into the cache and adds it to the media index, so playExternal opens
        // a file that is not part of the scanned library.
        val file = TestMusic.wav(File(AppRestart.app.cacheDir, "shared.wav"), "分享的歌", "外部歌手")
        melvo.stubs.MediaStoreStandIn.index(file)
        val ticks = PlayerController.openPlayerTick.value
        PlayerController.playExternal(AppRestart.app, Uri.fromFile(file))
        // metaRev rises above 0 once the external file's metadata has been read. The failure
        // message prints the whole state.
        assertTrue("$st", idleUntil(10_000) { st.metaRev > 0 })
        val song = PlayerController.current()!!
        // External songs get ids beginning with "ext-", and their title, artist and 8 s length
        // come from the file's own tags.
        assertTrue(song.id.startsWith("ext-"))
        assertEquals("分享的歌", song.name); assertEquals("外部歌手", MelvoStore.artistOf(song))
        assertEquals(8, song.durSec)
        // Opening the file must raise openPlayerTick by exactly one. It must not add the song to
        // the play history.
        assertEquals(ticks + 1, PlayerController.openPlayerTick.value)
        assertTrue(MelvoStore.isExternalMetaSettled(song.id))
        assertTrue(MelvoStore.state.value.history.isEmpty())
    }

    @Test fun theEqualizerFollowsTheStoredCurveOnThePlayersSession() {
        // The equalizer is switched on and preset 1 is stored before playback, so the Equalizer is
        // set up from the stored curve when it attaches to the player's session.
        MelvoStore.setEqOn(true)
        MelvoStore.setEqPreset(1)
        PlayerController.playFrom(ids, 0, "曲库")
        assertTrue(EqEngine.attached)
        // eq is a private field of EqEngine, read through reflection with a null receiver.
        val eq = EqEngine::class.java.getDeclaredField("eq").apply { isAccessible = true }.get(null) as Equalizer
        assertTrue(eq.enabled)
        assertEquals(EqEngine.realBandCount, eq.numberOfBands.toInt())
        // Turning the setting off must disable that same Equalizer instance.
        MelvoStore.setEqOn(false)
        assertFalse(eq.enabled)
    }

    @Test fun theSmartTransitionFindsWhereAStereoTrackBecomesAudible() {
        // 10 s of 8 kHz stereo PCM, silent for its first 2 s, decoded by a codec that passes PCM through
        val uri = Uri.fromFile(File(AppRestart.app.cacheDir, "stereo.raw"))
        // 8 kHz stereo 16-bit is 4 bytes a frame, so 10 s needs 8000 × 10 × 4 = 320000 bytes.
        val pcm = ByteBuffer.allocate(8000 * 10 * 4).order(ByteOrder.LITTLE_ENDIAN)
        // Frames 0 to 15999 (2 s at 8000 frames a second) are silent. Later frames carry a sine of
        // amplitude 3000, written to both channels.
        for (i in 0 until 8000 * 10) { val v = if (i < 16000) 0 else (Math.sin(i * 0.2) * 3000).toInt(); pcm.putShort(v.toShort()).putShort(v.toShort()) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(AppRestart.app, uri), MediaFormat.createAudioFormat("audio/raw", 8000, 2), pcm.array())
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        try {
            // The first audible frame is 16000, and 16000 / 8000 Hz = 2 s, so headMs must be 2000.
            // The shadows are cleared afterwards so that later tests do not see this track or
            // codec.
            assertEquals(2000L, TrackProfile.of(AppRestart.app, uri, 10_000)!!.headMs)
        } finally { ShadowMediaCodec.clearCodecs(); ShadowMediaExtractor.reset() }
    }
}
