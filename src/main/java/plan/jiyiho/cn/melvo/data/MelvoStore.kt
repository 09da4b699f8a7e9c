/*
 * A process-wide singleton keeps the whole app state in one StateFlow of AppData, and every change
 * goes through update, which swaps in a transformed copy. init loads Settings from
 * SharedPreferences and then launches the launch scan, the snapshot restore and the MediaStore
 * observer on a Main-dispatched scope. refresh primes and scans through MusicLibrary and overlays
 * likes, play counts, history and playlists from prefs with buildOverlay. It then publishes the
 * result and writes a JSON snapshot, which readSnapshot rebuilds with the same overlay. Songs
 * opened from outside URIs live in bounded in-memory maps that lookups use as a fallback, and
 * prefs writes made through prefs?.edit() are skipped until init has set prefs.
 */
package plan.jiyiho.cn.melvo.data

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import plan.jiyiho.cn.melvo.player.EqEngine
import plan.jiyiho.cn.melvo.ui.motion.MvHaptics

/**
 * 应用数据源：音乐库、用户数据与设置。
 * 冷启动先从快照还原，后台再与 MediaStore 同步。
 */
object MelvoStore {
    /**
     * Stored under "schema" in both prefs and the snapshot root; a mismatch wipes prefs in init
     * and makes readSnapshot return null.
     */
    private const val SCHEMA_VERSION = 1

    /**
     * Only update assigns this, always with a whole new AppData, so collectors of state see
     * complete snapshots rather than partial edits.
     */
    private val _state = MutableStateFlow(AppData())
    val state: StateFlow<AppData> = _state

    // Main 上写 StateFlow；SupervisorJob：单个任务失败不牵连其它。
    private val scanScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Null until init runs; init treats a non-null value as "already initialised", and refresh
     * calls init when it is still null.
     */
    private var prefs: SharedPreferences? = null
    // refreshOnLaunch 每进程只触发一次。
    private var launchScanStarted = false

    // scan() 成功完成后置 true。
    @Volatile internal var scanCompletedSession = false
    // 扫描是否进行中。
    @Volatile internal var scanInFlight = false

    /**
     * Built only by resume(), which guarantees index lies inside ids; posSec holds whole seconds
     * because saveResume truncates it.
     */
    data class ResumePlan(val ids: List<String>, val index: Int, val posSec: Float, val source: String)

    // 防抖补扫 job：新的补扫会取消还没执行的旧补扫。
    private var pendingRescan: Job? = null

    // 运行态 external 临时项（纯内存，不落盘）。
    internal val externalSongs = LinkedHashMap<String, Song>()
    /**
     * Keyed "ext-a-" plus the song id, so evicting a song can drop its album by rebuilding the
     * same key.
     */
    private val externalAlbums = LinkedHashMap<String, Album>()
    // deferPrime 设置的时间点之前，补扫往后推迟。
    @Volatile internal var noPrimeBefore = 0L
    /**
     * Default grace length for deferPrime; scheduleRescan turns the stored deadline back into a
     * remaining wait.
     */
    private const val ExternalPrimeGraceMs = 12_000L
    /**
     * Stores an absolute deadline rather than a duration, so repeated calls move it instead of
     * stacking.
     */
    fun deferPrime(ms: Long = ExternalPrimeGraceMs) { noPrimeBefore = System.currentTimeMillis() + ms }

    // 两次 MediaStore 预热的最小间隔：1 天。forcePrime 时忽略。
    // prime 失败不写 lastPrime，下次仍会 prime。
    private const val PRIME_INTERVAL_MS = 1000L * 60 * 60 * 24

    /** 防抖补扫：重复调用只保留最后一次；在 deferPrime 宽限期内则等到宽限期结束后 500ms，否则 1500ms 后静默刷新。 */
    internal fun scheduleRescan() {
        // With no context from init there is nothing to refresh with, so the call is ignored.
        val ctx = appContext ?: return
        // Cancelling the previous job keeps only the latest request alive, which is what collapses
        // bursts of calls into one refresh.
        pendingRescan?.cancel()
        // Example: deferPrime() at time t sets a deadline of t+12000; a call at t+2000 gets 10000
        // left and waits 10500 ms, while a call after the deadline waits 1500 ms.
        val noPrimeInFlight = noPrimeBefore - System.currentTimeMillis()
        val delayMs = (if (noPrimeInFlight > 0) noPrimeInFlight + 500 else 1500L)
        pendingRescan = scanScope.launch {
            delay(delayMs)
            // Silent means the scanning flag is never raised; forcePrime keeps its default of
            // true, so MediaStore is primed again.
            refresh(ctx, silent = true)
        }
    }

    private var appContext: Context? = null

    /**
     * Output of buildOverlay: the three lists that refresh and readSnapshot copy straight into
     * AppData.
     */
    private data class UserOverlay(val songs: List<Song>, val history: List<String>, val playlists: List<Playlist>)

    /**
     * Non-silent, so the UI sees scanning=true until the scan finishes or is cancelled.
     */
    fun refreshAsync(context: Context) {
        scanScope.launch { refresh(context) }
    }

    /**
     * Same refresh, but without raising the scanning flag.
     */
    fun refreshQuiet(context: Context) {
        scanScope.launch { refresh(context, silent = true) }
    }

    /** 每进程只补扫一次；扫描进行中或本进程已扫完则跳过。 */
    fun refreshOnLaunch(context: Context, skipPrime: Boolean = false) {
        // Skips when this process already started a launch scan, when any scan is running, or when
        // any scan has finished.
        if (launchScanStarted || scanInFlight || scanCompletedSession) return
        // Set before launching, so a second call returns even before the coroutine has started.
        launchScanStarted = true
        scanScope.launch { refresh(context, skipPrime = skipPrime) }
    }

    /** 读 prefs 还原设置（schema 不符则清空），再从快照还原音乐库。 */
    fun init(context: Context) {
        // Makes init idempotent; refresh also relies on this when it calls init lazily.
        if (prefs != null) return
        appContext = context.applicationContext
        // Settings and user data share this one private prefs file.
        val p = context.applicationContext.getSharedPreferences("melvo_settings", Context.MODE_PRIVATE)
        prefs = p
        // A schema mismatch removes every key, including likes, plays, history and playlists, then
        // stamps the current version; the reads below then fall back to their defaults.
        if (p.getInt("schema", 0) != SCHEMA_VERSION) {
            p.edit().clear().putInt("schema", SCHEMA_VERSION).apply()
        }
        update { d ->
            d.copy(
                onboarded = p.getBoolean("onboarded", false),
                settings = Settings(
                    themeMode = p.getInt("themeMode", 0),
                    playerBg = bgModeOf(p),
                    playerMotion = p.getInt("playerMotion", 0),
                    smartTransition = p.getBoolean("smartTransition", false),
                    headerWash = p.getBoolean("headerWash", false),
                    eqOn = p.getBoolean("eqOn", false),
                    eqPreset = p.getInt("eqPreset", 0),
                    eqBands = List(7) { i -> p.getFloat("eqBand$i", 0f) },
                    onlineMode = p.getBoolean("onlineMode", true),
                    playerStyle = p.getInt("playerStyle", 0),
                    lyricView = p.getInt("lyricView", 0),
                    bottomLabels = p.getBoolean("bottomLabels", true),
                    bottomLyric = p.getBoolean("bottomLyric", true),
                    bottomQueue = p.getBoolean("bottomQueue", true),
                    bottomTune = p.getBoolean("bottomTune", true),
                    filterSize = p.getBoolean("filterSize", true),
                    filterDur = p.getBoolean("filterDur", true),
                    filterDurKeep = p.getBoolean("filterDurKeep", true),
                    filterAmr = p.getBoolean("filterAmr", true),
                    haptics = p.getBoolean("haptics", true),
                ),
            )
        }
        // Each startup task is a separate child of the supervisor scope, so a failure in one does
        // not cancel the others.
        scanScope.launch { refreshOnLaunch(context) }
        scanScope.launch { loadSnapshot(context.applicationContext, p) }
        scanScope.launch { observeMediaStore(context.applicationContext) }
    }

    /** 排除目录 prefs 一行一（\n 分隔）。 */
    fun excludedDirs(): Set<String> =
        prefs?.getString("excludedDirs", "")!!.splitToSequence('\n').filter { it.isNotBlank() }.toSet()

    fun setDirExcluded(path: String, excluded: Boolean, quiet: Boolean = false) {
        // Adding a path already present or removing one that is absent leaves the set unchanged,
        // but the write and the rescan still happen.
        val next = excludedDirs().toMutableSet().apply { if (excluded) add(path) else remove(path) }
        prefs?.edit()?.putString("excludedDirs", next.joinToString("\n"))?.apply()
        // quiet picks the silent refresh, so the scanning flag stays down.
        appContext?.let { ctx -> if (quiet) refreshQuiet(ctx) else refreshAsync(ctx) }
    }

    /** 手动添加的扫描目录 prefs 一行一（\n 分隔）。 */
    fun scanDirs(): Set<String> =
        prefs?.getString("scanDirs", "")!!.splitToSequence('\n').filter { it.isNotBlank() }.toSet()

    fun setScanDirs(dirs: Set<String>) {
        // Replaces the whole stored set rather than merging, then rescans with it.
        prefs?.edit()?.putString("scanDirs", dirs.joinToString("\n"))?.apply()
        appContext?.let { refreshAsync(it) }
    }

    /**
     * forcePrime defaults to true, so every refresh primes unless skipPrime is set; the one-day
     * interval only applies when a caller passes forcePrime=false.
     */
    suspend fun refresh(context: Context, silent: Boolean = false, forcePrime: Boolean = true, skipPrime: Boolean = false) {
        if (prefs == null) init(context)
        // A silent refresh never sets scanning, but the completion and cancel paths below still
        // reset it to false.
        if (!silent) update { it.copy(scanning = true) }
        // Read by refreshOnLaunch to skip a launch scan while this one runs; the finally block
        // clears it on every exit path.
        scanInFlight = true
        try {
            val p = prefs!!
            // 按间隔（或 forcePrime）先预热 MediaStore，再扫描。
            if (!skipPrime && (forcePrime || System.currentTimeMillis() - p.getLong("lastPrime", 0) >= PRIME_INTERVAL_MS)) {
                MusicLibrary.primeMediaStore(context, scanDirs())
                p.edit().putLong("lastPrime", System.currentTimeMillis()).apply()
            }
            // Filter switches are read once here, so toggles made during a scan take effect on the
            // next refresh.
            val settings = _state.value.settings
            val scanned = try {
                MusicLibrary.scan(context, excludedDirs(), scanDirs(),
                    MusicLibrary.Filters(settings.filterSize, settings.filterDur, settings.filterDurKeep, settings.filterAmr))
            } catch (e: MusicLibrary.ScanCancelled) {
                // 取消扫描：只清 scanning，不覆盖现有库
                update { it.copy(scanning = false) }
                // Returning inside try still runs the finally block, so scanInFlight is cleared.
                return
            }
            // Likes and counts are reread from prefs, so fresh Song objects from the scan get the
            // persisted user data.
            val user = buildOverlay(p, scanned.songs)
            // Set before the state swap, so a refreshOnLaunch triggered by the new state already
            // sees the session as scanned.
            scanCompletedSession = true
            // 扫描结果与用户数据一起换入。
            update { d ->
                d.copy(
                    songs = user.songs,
                    playlists = user.playlists,
                    history = user.history,
                    albums = scanned.albums,
                    artists = scanned.artists,
                    genres = scanned.genres,
                    folders = scanned.folders,
                    scanning = false,
                    loaded = true,
                )
            }
            // Runs after the swap, so the snapshot captures the state just published.
            saveSnapshotAsync(context)
        } finally {
            scanInFlight = false
        }
    }

    /** 叠用户数据：liked / plays / fullPlays / history / 歌单。 */
    private fun buildOverlay(p: SharedPreferences, scannedSongs: List<Song>): UserOverlay {
        // likedIds and history are comma-separated ids; plays and fullPlays use id:count pairs
        // decoded by parsePairs.
        val likedIds = p.getString("likedIds", "")!!.split(',').filter { it.isNotBlank() }.toSet()
        val plays = parsePairs(p.getString("plays", "")!!)
        val fullPlays = parsePairs(p.getString("fullPlays", "")!!)
        val rawHistory = p.getString("history", "")!!.split(',').filter { it.isNotBlank() }
        val rawPlaylists = decodePlaylists(p.getString("playlists", "")!!)

        // 扫描曲库：叠 likedIds / plays / fullPlays。
        val scanned = scannedSongs.map {
            // An id absent from the maps gets 0 plays; for example, plays "a:3" gives a 3 and
            // every other song 0.
            it.copy(liked = it.id in likedIds, plays = plays[it.id] ?: 0, fullPlays = fullPlays[it.id] ?: 0)
        }
        // history 只留曲库内，去重；先 rawHistory，再按播放次数补齐。
        val inLib = scanned.map { it.id }.toSet()
        // Every played song, most plays first, used to fill history after the stored entries.
        val histSeed = scanned.filter { it.plays > 0 }.sortedByDescending { it.plays }.map { it.id }
        // Example: stored [a, x] with x not in the library, and plays b=5, a=2, gives a, x, b
        // after distinct, then a, b after the library filter; at most 30 remain.
        val history = (rawHistory + histSeed).distinct().filter { it in inLib }.take(30)
        // Playlist entries that are no longer in the library are dropped, and the remaining ids
        // keep their order.
        val pls = rawPlaylists.map { pl -> pl.copy(songIds = pl.songIds.filter { it in inLib }) }
                .filter { it.id.startsWith("") || inLib.any { s -> s in it.songIds } }
        return UserOverlay(scanned, history, pls)
    }

    // 扫描库快照：init 时先还原上次的结果，refresh 完成后写回。
    // 写 tmp 再 rename，不留半截快照。
    private fun snapshotFile(ctx: Context) = File(ctx.filesDir, "library_snapshot.json")

    /**
     * The state is read on the calling thread before launching, so later updates are not in this
     * snapshot; write errors are swallowed by runCatching.
     */
    private fun saveSnapshotAsync(context: Context) {
        val ctx = context.applicationContext
        val d = _state.value
        scanScope.launch { withContext(Dispatchers.IO) { runCatching { writeSnapshot(ctx, d) } } }
    }

    /**
     * Songs are stored without liked or play counts; those come back from prefs through
     * buildOverlay when the snapshot is read.
     */
    internal fun writeSnapshot(ctx: Context, d: AppData) {
        val root = JSONObject().put("schema", SCHEMA_VERSION)
        val songsArr = JSONArray()
        d.songs.forEach {
            songsArr.put(JSONObject().put("id", it.id).put("name", it.name).put("albumId", it.albumId)
                .put("durSec", it.durSec).put("added", it.added).put("uri", it.uri).put("path", it.path))
        }
        root.put("songs", songsArr)
        val albumsArr = JSONArray()
        d.albums.forEach {
            albumsArr.put(JSONObject().put("id", it.id).put("name", it.name).put("artist", it.artist)
                .put("year", it.year).put("tracks", it.tracks).put("c1", it.c1).put("c2", it.c2)
                .put("style", it.style).put("artUri", it.artUri))
        }
        root.put("albums", albumsArr)
        val artistsArr = JSONArray()
        d.artists.forEach {
            artistsArr.put(JSONObject().put("name", it.name).put("songIds", idArray(it.songIds))
                .put("c1", it.c1).put("c2", it.c2).put("style", it.style).put("artUri", it.artUri))
        }
        root.put("artists", artistsArr)
        val genresArr = JSONArray()
        d.genres.forEach { genresArr.put(JSONObject().put("name", it.name).put("songIds", idArray(it.songIds))) }
        root.put("genres", genresArr)
        val foldersArr = JSONArray()
        d.folders.forEach { foldersArr.put(JSONObject().put("name", it.name).put("path", it.path).put("songIds", idArray(it.songIds))) }
        root.put("folders", foldersArr)
        // 先写 tmp，再 rename 替换旧快照。
        val tmp = File(ctx.filesDir, "library_snapshot.json.tmp")
        // The full JSON is built in memory and written to the tmp file, so the real snapshot is
        // never opened for a partial write.
        tmp.writeText(root.toString())
        val target = snapshotFile(ctx)
        // The old file is deleted first because File.renameTo may refuse to replace an existing
        // file; if the rename still fails, the tmp file is removed too.
        runCatching { target.delete() }
        if (!tmp.renameTo(target)) runCatching { tmp.delete() }
    }

    /**
     * Copies the ids into a JSONArray in order.
     */
    private fun idArray(list: List<String>): JSONArray = JSONArray().also { a -> list.forEach { a.put(it) } }

    private fun loadSnapshotAsync(context: Context) {
        val ctx = context.applicationContext
        val p = prefs ?: return
        scanScope.launch {
            val data = withContext(Dispatchers.IO) { runCatching { readSnapshot(ctx, p) }.getOrNull() }
            if (data == null) return@launch
            update { it.copy(songs = data.songs, playlists = data.playlists, history = data.history,
                albums = data.albums, artists = data.artists, genres = data.genres, folders = data.folders,
                loaded = true) }
        }
    }

    @Throws(IOException::class, JSONException::class)
    internal fun readSnapshot(ctx: Context, p: SharedPreferences): AppData? {
        val f = snapshotFile(ctx)
        if (!f.isFile) return null
        val root = JSONObject(f.readText())
        if (root.optInt("schema", 0) != SCHEMA_VERSION) return null
        val songs = mutableListOf<Song>()
        root.optJSONArray("songs")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { o ->
                val id = o.optString("id"); if (id.isBlank()) return@let
                // Likes and play counts are not read from the file; buildOverlay applies them from
                // prefs at the end.
                songs += Song(id, o.optString("name"), o.optString("albumId"), o.optInt("durSec"),
                    0, false, o.optString("added"), o.optString("uri"), o.optString("path"))
            }
        }
        val albums = mutableListOf<Album>()
        root.optJSONArray("albums")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { o ->
                albums += Album(o.optString("id"), o.optString("name"), o.optString("artist"),
                    o.optInt("year"), o.optInt("tracks"), o.optInt("c1"), o.optInt("c2"),
                    o.optInt("style"), o.optString("artUri").takeIf { it.isNotBlank() })
            }
        }
        val artists = mutableListOf<Artist>()
        root.optJSONArray("artists")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { o ->
                artists += Artist(o.optString("name"), idList(o.optJSONArray("songIds")), o.optInt("c1"),
                    o.optInt("c2"), o.optInt("style"), o.optString("artUri").takeIf { it.isNotBlank() })
            }
        }
        val genres = mutableListOf<Genre>()
        root.optJSONArray("genres")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { genres += Genre(it.optString("name"), idList(it.optJSONArray("songIds"))) }
        }
        val folders = mutableListOf<Folder>()
        root.optJSONArray("folders")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let {
                folders += Folder(it.optString("name"), it.optString("path"), idList(it.optJSONArray("songIds")))
            }
        }
        // The same overlay as refresh, so a restored library shows current likes, counts, history
        // and playlists.
        val user = buildOverlay(p, songs)
        return AppData(songs = user.songs, playlists = user.playlists, history = user.history,
            albums = albums, artists = artists, genres = genres, folders = folders,
            loaded = user.songs.isNotEmpty())
    }

    /**
     * A missing array yields an empty list; each element is read with optString.
     */
    private fun idList(arr: JSONArray?): List<String> =
        if (arr == null) emptyList() else List(arr.length()) { arr.optString(it) }

    /**
     * Applies f to the current value and publishes the result; StateFlow conflates values equal to
     * the current one, so a no-op transform emits nothing.
     */
    internal fun update(f: (AppData) -> AppData) {
        _state.value = f(_state.value)
    }

    /**
     * Library songs win over external entries with the same id; both lookups are linear scans or
     * map hits, with no caching.
     */
    fun song(id: String): Song? = _state.value.songs.firstOrNull { it.id == id } ?: externalSongs[id]
    fun songName(id: String) = song(id)?.name ?: ""
    /**
     * Same order as song: library albums first, then external placeholders.
     */
    fun album(id: String): Album? = _state.value.albums.firstOrNull { it.id == id } ?: externalAlbums[id]

    /** 找不到专辑时按 albumId 合成一个占位专辑。 */
    fun albumOf(s: Song): Album = album(s.albumId) ?: fallbackAlbum(s.albumId)
    /**
     * Artist is kept at album level, so for external songs this is whatever putExternalAlbum last
     * stored.
     */
    fun artistOf(s: Song): String = albumOf(s).artist

    /** 完整播放次数 ≥ LovedMinFullPlays 的歌；按 fullPlays 降序，同数按最近播放先后，最多 40 首。 */
    const val LovedMinFullPlays = 10
    fun lovedSongs(data: AppData): List<Song> {
        // Maps each id to its first position in history, the most recent since pushHistory
        // prepends; ids not in history map to null, which compareValues orders before any index.
        val recency = data.history.withIndex().distinctBy { it.value }.associate { it.value to it.index }
        // Example: a and b both at 12 full plays, with b at history index 0 and a at 3, gives b
        // then a; songs under 10 are left out.
        return data.songs.filter { it.fullPlays >= LovedMinFullPlays }
            .sortedWith(compareByDescending<Song> { it.fullPlays }.thenBy { recency[it.id] })
            .take(40)
    }

    private fun fallbackAlbum(albumId: String): Album {
        // The hash picks both the palette and a style from 0 to 3, so the same albumId always gets
        // the same look.
        val h = kotlin.math.abs(albumId.hashCode())
        val (c1, c2) = BuiltIns.coverPalettes[h % BuiltIns.coverPalettes.size]
        return Album(albumId, "", "", 0, 0, c1, c2, h % 4)
    }

    // ── external song/album ──

    /** external 元信息是否已补全。 */
    internal val enrichedExternal = HashSet<String>()
    /**
     * Any id without the ext- prefix counts as settled, since only external songs are enriched.
     */
    fun isExternalMetaSettled(id: String): Boolean =
        !id.startsWith("ext-") || id in enrichedExternal

    /** 外部 URI 登记临时项，不碰 I/O；最多保留 MaxExternalTracks 条，超出先删最早的。 */
    fun registerExternalShell(uri: Uri): String {
        // A URI that matches a library song returns that song's id, and no external entry is
        // created.
        val u = uri.toString()
        _state.value.songs.firstOrNull { it.uri == u }?.let { return it.id }
        // The id depends only on the URI string, so registering the same URI again reuses the
        // existing entry.
        val id = "ext-" + u.hashCode()
        if (!externalSongs.containsKey(id)) {
            val albumId = "ext-a-" + id
            // enrichExternal 之后会覆写；先落占位专辑。
            album(albumId) ?: putExternalAlbum(albumId, "", null)
            // 重新登记时重新补全元信息。
            enrichedExternal.remove(id)
            externalSongs[id] = Song(id, externalDisplayName(uri), albumId, 0, 0, false, "", u, "")
            // LinkedHashMap keeps insertion order, so the first key is the earliest registration;
            // re-registering an id does not move it. The 25th new URI evicts the first one
            // together with its album and its enriched mark.
            while (externalSongs.size > MaxExternalTracks) {
                val oldest = externalSongs.keys.first()
                externalSongs.remove(oldest); externalAlbums.remove("ext-a-" + oldest); enrichedExternal.remove(oldest)
            }
        }
        return id
    }

    /** 已补全过的 id 直接返回；IO 线程读元信息，主线程写回。 */
    suspend fun enrichExternal(context: Context, uri: Uri, id: String) {
        // Already enriched ids return without reading anything.
        if (id in enrichedExternal) return
        // Content queries and MediaMetadataRetriever run on the IO dispatcher.
        val meta = withContext(Dispatchers.IO) { readExternalMeta(context, uri, id) }
        withContext(Dispatchers.Main) {
            // The entry may have been evicted while metadata was read; the result is then dropped.
            val cur = externalSongs[id] ?: return@withContext
            externalSongs[id] = cur.copy(name = meta.name, durSec = meta.durSec)
            // 专辑占位按元信息重建。
            putExternalAlbum(cur.albumId, meta.artist, meta.artUri)
            // Marked only after both maps are updated, so isExternalMetaSettled never reports true
            // for a half-written entry.
            enrichedExternal.add(id)
        }
    }

    /**
     * Cap on the external maps, enforced in registerExternalShell.
     */
    private const val MaxExternalTracks = 24

    private fun externalDisplayName(uri: Uri): String {
        // Both steps are wrapped in runCatching, and a missing segment becomes an empty string.
        val seg = runCatching { uri.lastPathSegment }.getOrNull().orEmpty()
        val decoded = runCatching { Uri.decode(seg) }.getOrNull() ?: seg
        // Example: a segment "primary:Music/a.mp3" gives "a.mp3" after the last '/' and then after
        // the last ':', and then "a" without its extension.
        val base = decoded.substringAfterLast('/').substringAfterLast(':')
        return File(base).nameWithoutExtension.ifBlank { "" }
    }

    /**
     * Values read by readExternalMeta and written back by enrichExternal.
     */
    class ExternalMeta(val name: String, val artist: String, val durSec: Int, val artUri: String?)

    /** 读外部文件的显示名、标题、艺人、时长；内嵌封面写到 cacheDir/external_covers。 */
    internal fun readExternalMeta(context: Context, uri: Uri, id: String): ExternalMeta {
        val app = context.applicationContext
        /**
         * Any query failure or empty cursor leaves displayName null, and the fallbacks below
         * apply.
         */
        var displayName: String? = runCatching {
            app.contentResolver.query(uri, arrayOf("_display_name"), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        }.getOrNull()
        var artist = ""
        var durMs = 0L
        var artUri: String? = null
        val retriever = MediaMetadataRetriever()
        /**
         * A failure anywhere in here, such as setDataSource, stops extraction and keeps whatever
         * values were already read.
         */
        runCatching {
            retriever.setDataSource(app, uri)
            // A non-blank embedded title replaces the display name from the content query.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                ?.takeIf { it.isNotBlank() }?.let { displayName = it }
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: ""
            // Duration arrives as a millisecond string; a value that does not parse leaves 0.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let { durMs = it }
            val art = runCatching { retriever.embeddedPicture }.getOrNull()
            if (art != null && art.isNotEmpty()) {
                runCatching {
                    val dir = File(app.cacheDir, "external_covers")
                    dir.mkdirs()
                    // The cover file is named after the song id, so reading the same id again
                    // overwrites it.
                    val file = File(dir, id)
                    file.writeBytes(art)
                    artUri = Uri.fromFile(file).toString()
                }
            }
        }
        /**
         * Runs after the block whether it succeeded or not, so the retriever is always released.
         */
        runCatching { retriever.release() }
        val raw = displayName ?: uri.lastPathSegment ?: ""
        /**
         * Example: a name of "Track.flac" and a duration of 215900 ms give "Track" and 215 s,
         * because integer division truncates.
         */
        return ExternalMeta(File(raw).nameWithoutExtension.ifBlank { "" }, artist, (durMs / 1000L).toInt(), artUri)
    }

    /** external 临时专辑：artist 写在 album 层。 */
    internal fun putExternalAlbum(albumId: String, artist: String, artUri: String?) {
        // Uses the same hash-to-palette rule as fallbackAlbum, so a placeholder keeps its colours
        // when it is rebuilt.
        val h = kotlin.math.abs(albumId.hashCode())
        val (c1, c2) = BuiltIns.coverPalettes[h % BuiltIns.coverPalettes.size]
        val name = artist.ifBlank { "" }
        // Each external album holds exactly one track.
        externalAlbums[albumId] = Album(albumId, "", name, 0, 1, c1, c2, h % 4, artUri)
    }

    val artists: List<Artist> get() = _state.value.artists
    fun artist(name: String) = _state.value.artists.firstOrNull { it.name == name }
    fun genre(name: String) = _state.value.genres.firstOrNull { it.name == name }
    /**
     * Matches by path or by name, whichever comes first in the list.
     */
    fun folder(path: String) = _state.value.folders.firstOrNull { it.path == path || it.name == path }
    fun playlist(id: String) = _state.value.playlists.firstOrNull { it.id == id }

    /**
     * Only library songs are counted; external entries never appear here.
     */
    val favoriteIds: List<String> get() = _state.value.songs.filter { it.liked }.map { it.id }
    val totalPlays: Int get() = _state.value.songs.sumOf { it.plays }

    // ── actions ──
    fun toggleLike(id: String) {
        // Flips only songs in state; ids that exist only in the external map are left unchanged
        // and are not persisted.
        MvHaptics.tap()
        update { d -> d.copy(songs = d.songs.map { if (it.id == id) it.copy(liked = !it.liked) else it }) }
        persistLiked()
    }

    fun addPlay(id: String) {
        // Each play rewrites both count lists through persistPlays.
        update { d -> d.copy(songs = d.songs.map { if (it.id == id) it.copy(plays = it.plays + 1) else it }) }
        persistPlays()
    }

    fun addFullPlay(id: String) {
        update { d -> d.copy(songs = d.songs.map { if (it.id == id) it.copy(fullPlays = it.fullPlays + 1) else it }) }
        // Full plays feed lovedSongs through the LovedMinFullPlays threshold.
        persistPlays()
    }

    fun pushHistory(id: String) {
        // Moves the id to the front without duplicating it; for example, [b, a, c] plus a gives
        // [a, b, c], capped at 30.
        update { d -> d.copy(history = (listOf(id) + d.history.filter { it != id }).take(30)) }
        prefs?.edit()?.putString("history", _state.value.history.joinToString(","))?.apply()
    }

    private fun persistLiked() {
        val p = prefs ?: return
        // Rewrites the whole liked list from state, so it never drifts from what the UI shows.
        p.edit().putString("likedIds", _state.value.songs.filter { it.liked }.joinToString(",") { it.id }).apply()
    }

    private fun persistPlays() {
        val p = prefs ?: return
        p.edit()
            .putString("plays", _state.value.songs.filter { it.plays > 0 }.joinToString(",") { "${it.id}:${it.plays}" })
            .putString("fullPlays", _state.value.songs.filter { it.fullPlays > 0 }.joinToString(",") { "${it.id}:${it.fullPlays}" })
            .apply()
    }

    fun clearHistory() {
        // Plays are reset but fullPlays are kept, so lovedSongs results survive clearing history.
        prefs?.edit()?.remove("history")?.putString("plays", "")?.apply()
        update { d -> d.copy(history = emptyList(), songs = d.songs.map { if (it.plays != 0) it.copy(plays = 0) else it }) }
    }

    /** 只清在线歌词缓存。 */
    fun clearLyricsCache() {
        appContext?.let { LrcLibrary.clearOnlineCache(it) }
    }

    fun clearAllLocal() {
        // Removes user data keys only; settings, excluded and scan directories and recent queries
        // remain.
        prefs?.edit()?.let {
            it.remove("likedIds"); it.remove("plays"); it.remove("fullPlays"); it.remove("history")
            it.remove("playlists"); it.remove("lyricManual"); it.remove("resume")
            it.apply()
        }
        appContext?.let { LrcLibrary.clearAllCache(it) }
        // Songs already at default values are reused as they are rather than copied.
        update { d -> d.copy(songs = d.songs.map { if (it.liked || it.plays != 0 || it.fullPlays != 0) it.copy(plays = 0, liked = false, fullPlays = 0) else it }, history = emptyList(), playlists = emptyList()) }
    }

    // 续播信息：index|posSec|source|ids。
    fun saveResume(queue: List<String>, index: Int, posSec: Float, source: String) {
        val e = prefs?.edit() ?: return
        if (queue.isEmpty()) e.remove("resume")
        else e.putString("resume", "$index|${posSec.toInt()}|$source|" + queue.joinToString(","))
        e.apply()
    }

    fun resume(): ResumePlan? {
        // limit = 4 keeps everything after the third '|' as the id list.
        val raw = prefs?.getString("resume", null) ?: return null
        val parts = raw.split('|', limit = 4)
        if (parts.size < 4) return null
        val ids = parts[3].split(",").filter { it.isNotBlank() }
        val idx = parts[0].toIntOrNull() ?: return null
        if (idx !in ids.indices) return null
        // A stored index outside the id list, or an index that does not parse, returns null; an
        // unparsable position becomes 0.
        return ResumePlan(ids, idx, parts[1].toFloatOrNull() ?: 0f, parts[2])
    }

    fun createPlaylist(name: String, paletteIdx: Int): String {
        // The creation time in milliseconds serves as the playlist id.
        val id = System.currentTimeMillis().toString()
        val (c1, c2) = BuiltIns.coverPalettes[paletteIdx % BuiltIns.coverPalettes.size]
        val created = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        // New playlists are prepended, and their style is paletteIdx modulo 4.
        update { d -> d.copy(playlists = listOf(Playlist(id, name, emptyList(), c1, c2, paletteIdx % 4, created)) + d.playlists) }
        persistPlaylists()
        return id
    }

    fun renamePlaylist(id: String, name: String) {
        update { d -> d.copy(playlists = d.playlists.map { if (it.id == id) it.copy(name = name) else it }) }
        persistPlaylists()
    }

    fun deletePlaylist(id: String) {
        update { d -> d.copy(playlists = d.playlists.filter { it.id != id }) }
        persistPlaylists()
    }

    fun addToPlaylist(id: String, songIds: List<String>) {
        update { d ->
            d.copy(playlists = d.playlists.map { if (it.id == id) it.copy(songIds = it.songIds + songIds.filter { sid -> sid !in it.songIds }) else it })
        }
        persistPlaylists()
    }

    fun removeFromPlaylist(id: String, songId: String) {
        update { d ->
            d.copy(playlists = d.playlists.map { if (it.id == id) it.copy(songIds = it.songIds.filter { sid -> sid != songId }) else it })
        }
        persistPlaylists()
    }

    fun moveInPlaylist(id: String, from: Int, to: Int) {
        update { d ->
            d.copy(playlists = d.playlists.map {
                if (it.id != id) it else {
                    val l = it.songIds.toMutableList()
                    // Example: [a, b, c] with from 0 and to 2 removes a, giving [b, c], then
                    // inserts it at 2, giving [b, c, a]; out-of-range indices leave the list
                    // unchanged, but it is still persisted.
                    if (from in l.indices && to in l.indices) l.add(to, l.removeAt(from))
                    it.copy(songIds = l)
                }
            })
        }
        persistPlaylists()
    }

    private fun persistPlaylists() {
        // Rewrites every playlist in a single string on each change.
        prefs?.edit()?.putString("playlists", encodePlaylists(_state.value.playlists))?.apply()
    }

    /**
     * One playlist per line in the order id|name|c1|c2|style|created|songIds; '|' is stripped from
     * names so decoding still finds seven fields.
     */
    private fun encodePlaylists(list: List<Playlist>): String = list.joinToString("\n") { pl ->
        listOf(pl.id, pl.name.replace("|", ""), pl.c1, pl.c2, pl.style, pl.created, pl.songIds.joinToString(",")).joinToString("|")
    }

    private fun decodePlaylists(raw: String): List<Playlist> {
        if (raw.isBlank()) return emptyList()
        // Lines with fewer than seven fields are dropped; colours that do not parse fall back to
        // the first palette, and a style that does not parse falls back to 0.
        return raw.splitToSequence('\n').mapNotNull { line ->
            val p = line.split("|")
            if (p.size < 7) return@mapNotNull null
            Playlist(p[0], p[1], if (p[6].isBlank()) emptyList() else p[6].split(","),
                p[2].toIntOrNull() ?: BuiltIns.coverPalettes[0].first, p[3].toIntOrNull() ?: BuiltIns.coverPalettes[0].second,
                p[4].toIntOrNull() ?: 0, p[5])
        }.toList()
    }

    // 存「id:count」对，parse 回来 map。跳坏段别整串废。
    private fun parsePairs(raw: String): Map<String, Int> =
        if (raw.isBlank()) emptyMap()
        else raw.split(',').mapNotNull { seg ->
            val (id, v) = seg.split(':').let { if (it.size == 2) it else return@mapNotNull null }
            // Example: "a:3,b:x,c" gives a=3 and b=0, and c is dropped; a repeated id keeps its
            // last value.
            id to (v.toIntOrNull() ?: 0)
        }.toMap()

    // ── settings ──
    private fun updateSettings(f: (Settings) -> Settings) = update { d -> d.copy(settings = f(d.settings)) }

    /**
     * Newest first, at most four entries, one per line.
     */
    fun recentQueries(): List<String> =
        prefs?.getString("recentQ", "")!!.split('\n').filter { it.isNotBlank() }.take(4)

    fun pushRecentQuery(raw: String) {
        val q = raw.trim()
        // Queries shorter than two characters after trimming are ignored.
        if (q.length < 2) return
        // Example: stored [Rock, jazz] plus "Jazz" gives [Jazz, Rock], because the older entry
        // matches without regard to case.
        val next = (listOf(q) + recentQueries().filterNot { it.equals(q, true) }).take(4)
        prefs?.edit()?.putString("recentQ", next.joinToString("\n"))?.apply()
    }

    fun clearRecentQueries() { prefs?.edit()?.remove("recentQ")?.apply() }

    fun setThemeMode(mode: Int) { updateSettings { it.copy(themeMode = mode) }; prefs?.edit()?.putInt("themeMode", mode)?.apply() }
    fun setOnlineMode(on: Boolean) { updateSettings { it.copy(onlineMode = on) }; prefs?.edit()?.putBoolean("onlineMode", on)?.apply() }
    /**
     * Persists before updating state, unlike the other setters.
     */
    fun setOnboarded() { prefs?.edit()?.putBoolean("onboarded", true)?.apply(); update { it.copy(onboarded = true) } }

    /** 取值 0..2；没有存值时按旧 bool dynamicBg 兜底：1 / 0。 */
    private fun bgModeOf(p: SharedPreferences): Int =
        p.getInt("playerBg", -1).takeIf { it in 0..2 } ?: if (p.getBoolean("dynamicBg", true)) 1 else 0

    /**
     * Out-of-range input is clamped; 5 is stored as 2.
     */
    fun setPlayerBg(mode: Int) { val m = mode.coerceIn(0, 2); updateSettings { it.copy(playerBg = m) }; prefs?.edit()?.putInt("playerBg", m)?.apply() }
    /**
     * Clamped to 0..7 in both state and prefs.
     */
    fun setPlayerMotion(mode: Int) { val m = mode.coerceIn(0, 7); updateSettings { it.copy(playerMotion = m) }; prefs?.edit()?.putInt("playerMotion", m)?.apply() }
    fun setSmartTransition(on: Boolean) { updateSettings { it.copy(smartTransition = on) }; prefs?.edit()?.putBoolean("smartTransition", on)?.apply() }
    fun setHeaderWash(on: Boolean) { updateSettings { it.copy(headerWash = on) }; prefs?.edit()?.putBoolean("headerWash", on)?.apply() }
    /**
     * EqEngine.sync runs after the state update.
     */
    fun setEqOn(on: Boolean) { updateSettings { it.copy(eqOn = on) }; prefs?.edit()?.putBoolean("eqOn", on)?.apply(); EqEngine.sync() }

    fun setPlayerStyle(style: Int) { updateSettings { it.copy(playerStyle = style) }; prefs?.edit()?.putInt("playerStyle", style)?.apply() }
    fun setLyricView(mode: Int) { updateSettings { it.copy(lyricView = mode) }; prefs?.edit()?.putInt("lyricView", mode)?.apply() }
    fun setBottomLabels(on: Boolean) { updateSettings { it.copy(bottomLabels = on) }; prefs?.edit()?.putBoolean("bottomLabels", on)?.apply() }
    /** 触感反馈总开关（默认开）。 */
    fun setHaptics(on: Boolean) { MvHaptics.enabled = on; updateSettings { it.copy(haptics = on) }; prefs?.edit()?.putBoolean("haptics", on)?.apply() }
    /**
     * Reads prefs rather than state, and returns true before init.
     */
    fun hapticsOn(): Boolean = prefs?.getBoolean("haptics", true) ?: true
    fun setBottomAct(key: String, on: Boolean) {
        updateSettings {
            when (key) {
                "lyric" -> it.copy(bottomLyric = on)
                "queue" -> it.copy(bottomQueue = on)
                else -> it.copy(bottomTune = on)
            }
        }
        // The pref key capitalises the action key; "lyric" is stored as "bottomLyric".
        prefs?.edit()?.putBoolean("bottom${key.replaceFirstChar { c -> c.uppercase() }}", on)?.apply()
    }

    // 四开关：存进 Settings + filter*，scan 读。default 全开。
    fun setFilter(key: String, on: Boolean) {
        // "durKeep" is stored under "filterDurKeep"; refresh reads these switches at scan start.
        updateSettings { when (key) {
            "size" -> it.copy(filterSize = on); "dur" -> it.copy(filterDur = on); "durKeep" -> it.copy(filterDurKeep = on); else -> it.copy(filterAmr = on)
        } }
        prefs?.edit()?.putBoolean("filter${key.replaceFirstChar { c -> c.uppercase() }}", on)?.apply()
    }

    /** 取消扫描。 */
    fun cancelScan() = MusicLibrary.requestCancel()

    fun setEqPreset(idx: Int) {
        // Takes the preset's bands wholesale and stores every band, so reloading restores the
        // exact curve.
        updateSettings { it.copy(eqPreset = idx, eqBands = BuiltIns.eqPresets[idx].bands) }
        val s = _state.value.settings
        prefs?.edit()?.apply { putInt("eqPreset", idx); s.eqBands.forEachIndexed { i, v -> putFloat("eqBand$i", v) }; apply() }
        EqEngine.sync()
    }

    fun setEqBand(i: Int, v: Float) {
        // Sets eqPreset to -1 for a custom curve and persists only the changed band plus the
        // preset marker.
        updateSettings { s -> s.copy(eqPreset = -1, eqBands = s.eqBands.mapIndexed { idx, b -> if (idx == i) v else b }) }
        prefs?.edit()?.apply { putInt("eqPreset", -1); putFloat("eqBand$i", v); apply() }
        EqEngine.sync()
    }

    /** 整条曲线一次写入：各段夹在 -8..8，一次 persist + sync。 */
    fun setEqCurve(bands: List<Float>) {
        // Example: 9.5 is stored as 8 and -12 as -8.
        updateSettings { s -> s.copy(eqPreset = -1, eqBands = bands.map { it.coerceIn(-8f, 8f) }) }
        val s = _state.value.settings
        prefs?.edit()?.apply { putInt("eqPreset", -1); s.eqBands.forEachIndexed { i, v -> putFloat("eqBand$i", v) }; apply() }
        EqEngine.sync()
    }

    /**
     * Preset 0 restores that preset's bands and clears any custom curve.
     */
    fun resetEq() = setEqPreset(0)
}
