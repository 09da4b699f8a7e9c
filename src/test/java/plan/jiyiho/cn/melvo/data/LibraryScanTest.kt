package plan.jiyiho.cn.melvo.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plan.jiyiho.cn.melvo.AppRestart
import plan.jiyiho.cn.melvo.TestMusic

@RunWith(RobolectricTestRunner::class)
class LibraryScanTest {
    @Before fun device() {
        TestMusic.device(
            "晴天.wav" to listOf("晴天", "周杰伦", "叶惠美"),
            "东风破.wav" to listOf("东风破", "周杰伦", "叶惠美"),
            "K歌之王.wav" to listOf("K歌之王", "陈奕迅", "打得火热"),
        )
        AppRestart.store()
    }

    private fun scanned() = AppRestart.idleUntil(30_000) { MelvoStore.state.value.run { loaded && !scanning && songs.isNotEmpty() } }

    @Test fun scanBuildsTheLibraryAndTheSnapshotShowsItOnTheNextColdStart() {
        MelvoStore.init(AppRestart.app)
        assertTrue(scanned())
        val d = MelvoStore.state.value
        assertEquals(listOf("K歌之王", "东风破", "晴天").sorted(), d.songs.map { it.name }.sorted())
        assertEquals(setOf("叶惠美", "打得火热"), d.albums.map { it.name }.toSet())
        assertEquals(2, d.albums.first { it.name == "叶惠美" }.tracks)
        assertEquals(setOf("周杰伦", "陈奕迅"), d.artists.map { it.name }.toSet())
        assertEquals(1, d.folders.size)
        val qingtian = d.songs.first { it.name == "晴天" }
        MelvoStore.toggleLike(qingtian.id)
        AppRestart.idleUntil(500)

        // next cold start: the snapshot is read before any scan finishes
        AppRestart.store()
        runBlocking { loadSnapshot(AppRestart.app, AppRestart.app.getSharedPreferences("melvo_settings", 0)) }
        val snap = MelvoStore.state.value
        assertTrue(snap.loaded)
        assertEquals(d.songs.map { it.id }.toSet(), snap.songs.map { it.id }.toSet())
        assertEquals(d.albums, snap.albums)
        assertEquals(qingtian.durSec, snap.songs.first { it.id == qingtian.id }.durSec)
        assertTrue(snap.songs.first { it.id == qingtian.id }.liked)
    }
}
