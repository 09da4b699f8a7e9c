/*
 * Checks that playlists made through MelvoStore keep their names, colours, songs and song order
 * across app restarts. Three tagged WAV files are placed on the device. launch() resets the store
 * and waits for the scan, and the first call yields the song ids. The test then edits four
 * playlists, launches again and compares what was reloaded.
 */
package plan.jiyiho.cn.melvo.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plan.jiyiho.cn.melvo.AppRestart
import plan.jiyiho.cn.melvo.TestMusic

@RunWith(RobolectricTestRunner::class)
class PlaylistStoreTest {
    /**
     * Resets and re-initialises the store, then waits up to 30 s until loading and scanning are
     * done and all three songs are listed. The ids are sorted by song name, so each index names
     * the same song in every launch.
     */
    private fun launch(): List<String> {
        AppRestart.store(); MelvoStore.init(AppRestart.app)
        assertTrue(AppRestart.idleUntil(30_000) { MelvoStore.state.value.run { loaded && !scanning && songs.size == 3 } })
        return MelvoStore.state.value.songs.sortedBy { it.name }.map { it.id }
    }

    @Test fun playlistsAreKeptWithTheirSongsAndOrderAcrossRestarts() {
        TestMusic.device("1.wav" to listOf("一", "甲", "乙"), "2.wav" to listOf("二", "甲", "乙"), "3.wav" to listOf("三", "甲", "乙"))
        val ids = launch()
        // ids are creation times in ms, as a user's taps are apart
        val (a, b, c, d) = listOf("通勤" to 2, "夜跑|慢歌" to 5, "空的" to 0, "删掉的" to 1).map { (name, colour) ->
            Thread.sleep(2); MelvoStore.createPlaylist(name, colour)
        }
        // Playlist a becomes [ids[0], ids[1], ids[2]]. Adding ids[0] a second time must leave it
        // unchanged.
        MelvoStore.addToPlaylist(a, ids); MelvoStore.addToPlaylist(a, listOf(ids[0])) // no duplicates
        MelvoStore.moveInPlaylist(a, 0, 2); MelvoStore.removeFromPlaylist(a, ids[1])
        MelvoStore.addToPlaylist(b, listOf(ids[2]))
        MelvoStore.renamePlaylist(c, "改名了")
        // d is deleted, so only three playlists should be reloaded.
        MelvoStore.deletePlaylist(d)

        launch()
        val pls = MelvoStore.state.value.playlists
        // Playlists come back newest first, c then b then a. The "|" in "夜跑|慢歌" is dropped from
        // the stored name.
        assertEquals(listOf("改名了", "夜跑慢歌", "通勤"), pls.map { it.name })
        assertEquals(listOf(ids[2], ids[0]), MelvoStore.playlist(a)!!.songIds)
        assertEquals(listOf(ids[2]), MelvoStore.playlist(b)!!.songIds)
        // Colour index 5 given to createPlaylist must select the pair c1/c2 from
        // BuiltIns.coverPalettes[5].
        assertEquals(BuiltIns.coverPalettes[5], MelvoStore.playlist(b)!!.let { it.c1 to it.c2 })
    }
}
