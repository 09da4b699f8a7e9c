/*
 * Exercises LrcLibrary's lyric sources against ServerStandIn, which serves JSON files from a
 * folder in the cache directory. The sources are an .lrc beside the audio file, online LRCLIB and
 * AMLL matches saved under filesDir/lyrics, .none markers for confirmed misses, candidates the
 * user picks, and lyrics embedded in a file's tags. Before each test, three songs are put on
 * storage, the server data is written, and the store is scanned until it holds all three.
 * LrcLibrary's in-memory tried set and cache are also cleared. The server records each request
 * path, so tests can check what was asked and count how often.
 */
package plan.jiyiho.cn.melvo.data

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import melvo.stubs.ServerStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plan.jiyiho.cn.melvo.AppRestart
import plan.jiyiho.cn.melvo.TestMusic

@RunWith(RobolectricTestRunner::class)
class LyricsTest {
    private lateinit var server: ServerStandIn
    /**
     * Songs keyed by title, which is unique among the three.
     */
    private lateinit var songs: Map<String, Song>

    @Before fun start() {
        val files = TestMusic.device("晴天.wav" to listOf("晴天", "周杰伦", "叶惠美"), "夜曲.wav" to listOf("夜曲", "周杰伦", "十一月的萧邦"),
            "Hello.wav" to listOf("Hello (Official Video)", "Adele", "25"))
        // A sidecar .lrc with lines at 1.00 s and 3.50 s, for 晴天 only.
        File(files[0].parentFile, "晴天.lrc").writeText("[00:01.00]故事的小黄花\n[00:03.50]从出生那年就飘着\n")
        // Wiped first, so server data from an earlier test cannot answer here.
        val data = File(AppRestart.app.cacheDir, "server").apply { deleteRecursively() }
        File(data, "lrclib").mkdirs(); File(data, "amll").mkdirs()
        // LRCLIB knows 夜曲 with a duration of 8, which matches TestMusic's default eight-second
        // files.
        File(data, "lrclib/1.json").writeText(JSONObject().put("trackName", "夜曲").put("artistName", "周杰伦").put("duration", 8)
            .put("syncedLyrics", "[00:00.50]一群嗜血的蚂蚁\n[00:02.00]被腐肉所吸引\n").toString())
        // AMLL knows Hello by Adele, with a TTML line split into two timed spans.
        File(data, "amll/1.json").writeText(JSONObject().put("musicNames", JSONArray(listOf("Hello"))).put("artistNames", JSONArray(listOf("Adele")))
            .put("ncmMusicIds", JSONArray(listOf("42"))).put("qqMusicIds", JSONArray())
            .put("lyrics", """<tt><body><div><p begin="00:01.000" end="00:03.000"><span begin="00:01.000" end="00:02.000">Hello</span> <span begin="00:02.000" end="00:03.000">it's me</span></p></div></body></tt>""").toString())
        server = ServerStandIn(data).also { it.pointApp() }
        AppRestart.store(); MelvoStore.init(AppRestart.app)
        // All three songs must be in the library before any lookup, since lookups take songs from
        // the store.
        assertTrue(AppRestart.idleUntil(30_000) { MelvoStore.state.value.run { loaded && !scanning && songs.size == 3 } })
        // a fresh process: nothing tried online, nothing cached
        fun field(name: String) = LrcLibrary::class.java.getDeclaredField(name).apply { isAccessible = true }.get(LrcLibrary)
        (field("onlineTried") as MutableSet<*>).clear()
        (field("cache") as MutableMap<*, *>).clear()
        // Initialised only after its caches are empty, so nothing from a previous test is reused.
        LrcLibrary.init(AppRestart.app)
        songs = MelvoStore.state.value.songs.associateBy { it.name }
    }

    @After fun stop() = server.close()

    @Test fun aLrcBesideTheFileIsShownForTheSong() {
        val lines = LrcLibrary.linesFor(songs.getValue("晴天"))
        assertEquals(listOf("故事的小黄花", "从出生那年就飘着"), lines.map { it.text })
        // The second line's [00:03.50] becomes a start of 3.5 s.
        assertEquals(3.5f, lines[1].start, 0.001f)
        // word timing whose last piece ends in spaces: the words end where the trimmed text does
        val words = LrcLibrary.parse("[00:01.00]<00:01.00>故事 <00:02.00>小黄花  ").single()
        assertEquals("故事 小黄花", words.text)
        // The first word, 故事 and its space, covers characters 0 to 3. The second, 小黄花, starts at 3
        // with 3 characters, and the trailing spaces are not counted.
        assertEquals(listOf(0 to 3, 3 to 3), words.words!!.map { it.charStart to it.chars })
    }

    @Test fun lyricsAreFoundOnlineForASongWithNoneAndKeptOnDisk() {
        val song = songs.getValue("夜曲")
        // 夜曲 has no sidecar file, so it starts with no lyrics.
        assertTrue(LrcLibrary.linesFor(song).isEmpty())
        assertTrue(LrcLibrary.autoMatch(AppRestart.app, song, MelvoStore.artistOf(song)))
        // The first request goes to LRCLIB's exact-match endpoint.
        assertEquals("/api/get", server.requests.first())
        assertEquals(listOf("一群嗜血的蚂蚁", "被腐肉所吸引"), LrcLibrary.linesFor(song).map { it.text })
        // The online result is saved as a file named by the song's id, so it no longer depends on
        // the server.
        assertTrue(File(AppRestart.app.filesDir, "lyrics/${song.id}.lrc").isFile)
        // the noisy title is cleaned, LRCLIB has nothing, AMLL's TTML is taken with its word timing
        val hello = songs.getValue("Hello (Official Video)")
        assertTrue(LrcLibrary.autoMatch(AppRestart.app, hello, "Adele"))
        val line = LrcLibrary.linesFor(hello).single()
        assertEquals("Hello it's me", line.text)
        // Each TTML span becomes one timed word.
        assertEquals(2, line.words!!.size)
    }

    @Test fun aSongNoServerKnowsIsMarkedAndNotSearchedAgain() {
        val song = songs.getValue("晴天")
        // 晴天's lyrics come from its sidecar, but no server knows it, so the lookup fails and a
        // .none marker is written.
        assertFalse(LrcLibrary.autoMatch(AppRestart.app, song, "周杰伦"))
        assertTrue(File(AppRestart.app.filesDir, "lyrics/${song.id}.none").isFile)
        val asked = server.requests.size
        assertFalse(LrcLibrary.autoMatch(AppRestart.app, song, "周杰伦"))
        // The marker stops the second lookup before it sends any request.
        assertEquals(asked, server.requests.size)
    }

    @Test fun aCandidateSearchedOnlineIsAppliedAsTheSongsLyrics() {
        val song = songs.getValue("晴天")
        val cands = LrcLibrary.searchCandidates("Adele Hello")
        // Only AMLL holds Hello, so the search returns a single candidate.
        assertEquals(listOf("AMLL"), cands.map { it.source })
        // The candidate is applied to 晴天 although it is a different song, since the user's choice
        // decides.
        assertTrue(LrcLibrary.applyCandidate(AppRestart.app, song.id, cands.single()))
        assertEquals("Hello it's me", LrcLibrary.linesFor(song).single().text)
        MelvoStore.clearLyricsCache()
        assertEquals("a lyric the user chose stays", "Hello it's me", LrcLibrary.linesFor(song).single().text)
    }

    @Test fun offlineModeOrABusyServerLeavesTheSongForLater() {
        val song = songs.getValue("夜曲")
        // Offline, the lookup fails without a request and without a .none marker, so the song can
        // be tried again later.
        MelvoStore.setOnlineMode(false)
        assertFalse(LrcLibrary.autoMatch(AppRestart.app, song, "周杰伦"))
        assertTrue(server.requests.isEmpty())
        assertFalse(File(AppRestart.app.filesDir, "lyrics/${song.id}.none").exists())
        MelvoStore.setOnlineMode(true)
        // every source answers 503: a failure, not a confirmed miss
        val busy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every path answers 503 with no body.
        busy.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        busy.start()
        // These properties send both online sources to the busy server.
        listOf("melvo.lrclib.url", "melvo.amll.url").forEach { System.setProperty(it, "http://127.0.0.1:${busy.address.port}") }
        assertFalse(LrcLibrary.autoMatch(AppRestart.app, song, "周杰伦"))
        busy.stop(0); server.pointApp()
        // A 503 counts as a failure, not a confirmed miss, so no marker blocks the next try.
        assertFalse(File(AppRestart.app.filesDir, "lyrics/${song.id}.none").exists())
        assertTrue(LrcLibrary.autoMatch(AppRestart.app, song, "周杰伦"))
    }

    /** A FLAC file's header and tags (no audio frames): STREAMINFO of 8 s at 8 kHz, Vorbis comments. */
    private fun flac(file: File, vararg comments: String) {
        val b = java.io.ByteArrayOutputStream()
        fun le32(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())
        b.write("fLaC".toByteArray())
        // Metadata block header: type 0 (STREAMINFO), not the last block, 34 bytes long.
        b.write(byteArrayOf(0, 0, 0, 34))
        val info = java.nio.ByteBuffer.allocate(34)
        // Minimum and maximum block size of 4096, then six zero bytes for the minimum and maximum
        // frame sizes.
        info.putShort(4096).putShort(4096).put(ByteArray(6))
        // Packs a 20-bit rate of 8000, channels minus one as 0, bits minus one as 15, and 64,000
        // samples, which is 8 s at 8 kHz. The last 16 bytes stay zero in place of the MD5.
        info.putLong((8000L shl 44) or (0L shl 41) or (15L shl 36) or 64000L) // rate, mono, 16 bit, samples
        b.write(info.array())
        val vendor = "melvo".toByteArray()
        val body = java.io.ByteArrayOutputStream().apply {
            // Vorbis comment lengths are little-endian, unlike the big-endian FLAC block headers.
            write(le32(vendor.size)); write(vendor); write(le32(comments.size))
            comments.forEach { c -> val t = c.toByteArray(); write(le32(t.size)); write(t) }
        }.toByteArray()
        // 0x84 marks the last metadata block (0x80) of type 4, the Vorbis comment, followed by a
        // 24-bit big-endian length.
        b.write(byteArrayOf(0x84.toByte(), (body.size shr 16).toByte(), (body.size shr 8).toByte(), body.size.toByte()))
        b.write(body)
        // Zero bytes stand where audio frames would be, bringing the file to a little over 200 KB.
        b.write(ByteArray(200_000))
        file.writeBytes(b.toByteArray())
    }

    @Test fun lyricsEmbeddedInTheFileAreShownWhenNothingElseIs() {
        val file = File(TestMusic.music, "嵌入.flac")
        flac(file, "TITLE=嵌入", "ARTIST=歌手", "ALBUM=专辑", "LYRICS=[00:02.00]藏在文件里的歌词")
        melvo.stubs.MediaStoreStandIn.index(file)
        // The new file is indexed first, so this rescan picks it up.
        MelvoStore.refreshAsync(AppRestart.app)
        assertTrue(AppRestart.idleUntil(30_000) { MelvoStore.state.value.songs.any { it.name == "嵌入" } })
        val song = MelvoStore.state.value.songs.first { it.name == "嵌入" }
        // There is no sidecar and no online match, so the only source for this line is the LYRICS
        // tag.
        assertEquals(listOf("藏在文件里的歌词"), LrcLibrary.linesFor(song).map { it.text })
    }
}
