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
        // Reset after the files are in place, so init in each test starts like a new process.
        AppRestart.store()
    }

    /**
     * Waits up to 30 s until the store has loaded, stopped scanning and holds songs; false means
     * the time ran out first.
     */
    private fun scanned() = AppRestart.idleUntil(30_000) { MelvoStore.state.value.run { loaded && !scanning && songs.isNotEmpty() } }

    @Test fun scanBuildsTheLibraryAndTheSnapshotShowsItOnTheNextColdStart() {
        MelvoStore.init(AppRestart.app)
        assertTrue(scanned())
        val d = MelvoStore.state.value
        // Both sides are sorted, so the check does not depend on the order of the scan.
        assertEquals(listOf("K歌之王", "东风破", "晴天").sorted(), d.songs.map { it.name }.sorted())
        assertEquals(setOf("叶惠美", "打得火热"), d.albums.map { it.name }.toSet())
        // 晴天 and 东风破 both carry 叶惠美, so that album counts two tracks.
        assertEquals(2, d.albums.first { it.name == "叶惠美" }.tracks)
        assertEquals(setOf("周杰伦", "陈奕迅"), d.artists.map { it.name }.toSet())
        // All three files sit in the single Music folder.
        assertEquals(1, d.folders.size)
        val qingtian = d.songs.first { it.name == "晴天" }
        MelvoStore.toggleLike(qingtian.id)
        // Gives the like time to be written before the simulated restart drops the in-memory
        // state.
        AppRestart.idleUntil(500)

        // next cold start: the snapshot is read before any scan finishes
        AppRestart.store()
        // The store was just reset, so whatever state holds after this call comes only from the
        // saved snapshot; runBlocking is needed because loadSnapshot suspends.
        runBlocking { loadSnapshot(AppRestart.app, AppRestart.app.getSharedPreferences("melvo_settings", 0)) }
        val snap = MelvoStore.state.value
        assertTrue(snap.loaded)
        assertEquals(d.songs.map { it.id }.toSet(), snap.songs.map { it.id }.toSet())
        assertEquals(d.albums, snap.albums)
        assertEquals(qingtian.durSec, snap.songs.first { it.id == qingtian.id }.durSec)
        // The like made before the restart comes back with the snapshot.
        assertTrue(snap.songs.first { it.id == qingtian.id }.liked)
    }

    @Test fun aFileArrivingOnTheDeviceJoinsTheLibraryByItself() {
        MelvoStore.init(AppRestart.app)
        assertTrue(scanned())
        val file = TestMusic.wav(java.io.File(TestMusic.music, "新歌.wav"), "新歌", "歌手", "专辑")
        melvo.stubs.MediaStoreStandIn.index(file) // the system's scanner finds the new file
        // Polls for up to 15 s, in steps of 100 ms, while the store notices the new entry without
        // any call from the test.
        assertTrue(AppRestart.idleUntil(15_000, stepMs = 100) { MelvoStore.state.value.songs.any { it.name == "新歌" } })
    }

    @Test fun theScanFiltersDropSmallAndShortFilesAndKeepTaggedShortTracks() {
        val m = TestMusic.music
        // Each WAV at 8 kHz mono 16-bit takes 16,000 bytes a second, so this 7 s file is 112,044
        // bytes with its 44-byte header.
        TestMusic.wav(java.io.File(m, "tagged-short.wav"), "有标签短曲", "歌手", "专辑", seconds = 7)
        TestMusic.wav(java.io.File(m, "untagged-short.wav"), "无标签短曲", seconds = 7)
        // Six seconds makes 96,044 bytes, smaller than the 7 s files, which is the case the size
        // filter drops even though the file is tagged.
        TestMusic.wav(java.io.File(m, "tiny.wav"), "小文件", "歌手", "专辑", seconds = 6)
        // Default 8 s, placed in a Ring subfolder so that folder can be excluded later.
        TestMusic.wav(java.io.File(m, "Ring/ring.wav"), "铃声", "歌手", "专辑")
        melvo.stubs.MediaStoreStandIn.install(AppRestart.app, m)
        MelvoStore.init(AppRestart.app)
        fun names() = MelvoStore.state.value.songs.map { it.name }.toSet()
        assertTrue(AppRestart.idleUntil(30_000) { MelvoStore.state.value.run { loaded && !scanning } && "有标签短曲" in names() })
        assertTrue("小文件" !in names() && "无标签短曲" !in names() && "铃声" in names())
        // The two dropped files, tiny.wav and untagged-short.wav, make the count of 2.
        assertEquals(2, MusicLibrary.lastFiltered)

        // With the keep-tagged exception off, the duration filter also drops the tagged 7 s track.
        MelvoStore.setFilter("durKeep", false); MelvoStore.refreshQuiet(AppRestart.app)
        assertTrue(AppRestart.idleUntil { "有标签短曲" !in names() })
        // With both the duration and the size filter off, all three short or small files are back.
        MelvoStore.setFilter("dur", false); MelvoStore.setFilter("size", false); MelvoStore.refreshQuiet(AppRestart.app)
        assertTrue(AppRestart.idleUntil { names().containsAll(listOf("有标签短曲", "无标签短曲", "小文件")) })
        MelvoStore.setDirExcluded(java.io.File(m, "Ring").absolutePath, true)
        // No refresh is called: excluding the folder alone makes 铃声 leave the library.
        assertTrue(AppRestart.idleUntil { "铃声" !in names() })
    }

    @Test fun aCustomScanTakesOnlyTheChosenFoldersAndDiagnosticsCountWhatIsIndexed() {
        val podcasts = TestMusic.wav(java.io.File(TestMusic.music.parentFile, "Podcasts/第一期.wav"), "第一期", "电台", "节目")
        // 2048 zero bytes under an .ncm name, counted by diagnostics as encrypted.
        java.io.File(TestMusic.music, "加密.ncm").writeBytes(ByteArray(2048))
        melvo.stubs.MediaStoreStandIn.install(AppRestart.app, TestMusic.music.parentFile!!)
        TestMusic.wav(java.io.File(TestMusic.music, "还没收录.wav"), "还没收录", "歌手", "专辑") // on disk, not in MediaStore
        MelvoStore.init(AppRestart.app)
        assertTrue(scanned())
        // Limits the scan to the Podcasts folder, so every song under Music must leave the
        // library.
        MelvoStore.setScanDirs(setOf(podcasts.parent))
        assertTrue(AppRestart.idleUntil(30_000) { MelvoStore.state.value.songs.map { it.name } == listOf("第一期") })
        assertEquals(setOf(podcasts.parent), MelvoStore.scanDirs())
        val d = kotlinx.coroutines.runBlocking { MusicLibrary.diagnostics(AppRestart.app) }
        assertEquals(1, d.encrypted)
        // the scan primed the media scanner, which indexed the file that was only on disk
        assertEquals(5, d.systemIndexed); assertEquals(0, d.unindexed)
    }
}
