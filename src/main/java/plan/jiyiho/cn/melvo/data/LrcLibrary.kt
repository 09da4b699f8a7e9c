/*
 * Loads, caches and fetches synchronized lyrics for a song, and returns them as LrcLine lists
 * parsed from LRC or TTML text. linesFor fills a per-song cache through load. load tries files
 * under filesDir/lyrics first, then .lrc files beside the audio, then embedded lyrics. autoMatch
 * and applyCandidate fetch text from LRCLIB or AMLL over HTTP, write it into that lyrics
 * directory, then call invalidate so the next linesFor reloads from disk. Shared state is the
 * cache, the onlineTried set, appContext (which init must set before load or hasOverride can see
 * the lyrics directory) and the "lyricManual" preference.
 */
package plan.jiyiho.cn.melvo.data

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * 歌词载入：覆盖目录 → 同目录 .lrc → 内嵌歌词，LRC/TTML 解析。
 * 在线来源：LRCLIB（含时长校验）+ AMLL TTML 数据库（按 ncm/qq id 取词），命中即落盘覆盖。
 */
object LrcLibrary {
    /**
     * Written by init and read from other threads; while it is null, load skips the lyrics
     * directory and hasOverride returns false.
     */
    @Volatile
    private var appContext: Context? = null
    /**
     * Keyed by song id. An entry stays until invalidate or a clear call removes it, so files
     * written to disk are only seen after invalidation.
     */
    private val cache = ConcurrentHashMap<String, List<LrcLine>>()
    /**
     * Matches line tags such as [01:02.50], [01:02:345] or [01:02]; group 3 is empty when the
     * fraction is absent.
     */
    private val tagRegex = Regex("""\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")
    /**
     * Same time shape inside angle brackets, used for per-word timings of enhanced LRC, e.g.
     * <00:10.50>.
     */
    private val wordTagRegex = Regex("""<(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?>""")

    fun init(context: Context) {
        // Stores the application-level context, whose filesDir locates the lyrics directory used
        // by load, hasOverride and the clear calls.
        appContext = context.applicationContext
    }

    /**
     * Runs load under the object lock, so a song is loaded once per cache entry; concurrent
     * callers, even for other songs, wait while its files are read.
     */
    fun linesFor(song: Song): List<LrcLine> = synchronized(this) {
        cache.getOrPut(song.id) { load(song) }
    }

    /**
     * Takes the same lock as linesFor, so a removal cannot interleave with an in-progress load;
     * the next linesFor call rereads from disk.
     */
    fun invalidate(songId: String) {
        synchronized(this) { cache.remove(songId) }
    }

    /**
     * Splits the comma-joined manual id list and drops blank pieces, so "" gives an empty list and
     * "a,,b" gives [a, b].
     */
    private fun split(raw: String) = raw.splitToSequence(',').filter { it.isNotBlank() }.toList()

    // 覆盖目录中存在 <id>.lrc / .ttml / .none 任一文件即视为有覆盖
    fun hasOverride(songId: String): Boolean {
        // Without init there is no directory to check, so every song counts as having no override.
        val root = appContext?.let { File(it.filesDir, "lyrics") } ?: return false
        // A .none marker alone also counts, because it records a confirmed online miss that
        // autoMatch honours.
        return File(root, "$songId.lrc").isFile || File(root, "$songId.ttml").isFile ||
            File(root, "$songId.none").isFile
    }

    // 把导入的歌词写入内部覆盖库（载入时优先），记为手动并清缓存
    fun importFromUri(context: Context, songId: String, uri: Uri): Boolean {
        // Any failure opening or reading the URI, or a null stream, ends the import with false.
        val bytes = runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull() ?: return false
        if (bytes.isEmpty()) return false
        // The content must yield at least one timed line. The raw bytes, not the decoded text, are
        // stored, and load decodes them again.
        if (parse(decode(bytes)).isEmpty()) return false
        val root = File(context.applicationContext.filesDir, "lyrics")
        val ok = runCatching {
            root.mkdirs()
            File(root, "$songId.lrc").writeBytes(bytes)
            File(root, "$songId.ttml").delete() // 不留旧 TTML 盖过手写 LRC
            File(root, "$songId.none").delete()
        }.isSuccess
        if (ok) {
            // Invalidation makes the next linesFor read the new file; marking it manual keeps it
            // out of clearOnlineCache.
            invalidate(songId)
            markManual(context, songId)
        }
        return ok
    }

    // 手写/手动匹配记入设置："清空自动匹配"不碰它；清空整个文件夹时一并删除
    private fun markManual(context: Context, songId: String) {
        val prefs = context.applicationContext
            .getSharedPreferences("melvo_settings", Context.MODE_PRIVATE)
        // Ids form a set, so a song already listed makes add return false and the preference is
        // not rewritten.
        val ids = split(prefs.getString("lyricManual", "")!!).toMutableSet()
        if (ids.add(songId)) prefs.edit().putString("lyricManual", ids.joinToString(",")).apply()
    }

    // 清空自动匹配：删除覆盖目录中不在手动清单里的歌的歌词文件，返回清掉的歌数
    fun clearOnlineCache(context: Context): Int {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("melvo_settings", Context.MODE_PRIVATE)
        // Songs in this set keep their files; every other id found in the directory is treated as
        // auto-matched.
        val manual = split(prefs.getString("lyricManual", "")!!).toSet()
        val root = File(app.filesDir, "lyrics")
        // Ids come from file names minus the last extension, so 42.lrc, 42.ttml and 42.none all
        // map to 42 and count once; a missing directory gives an empty list and a result of 0.
        val idsToDrop = root.listFiles().orEmpty()
            .map { it.name.substringBeforeLast('.') }
            .distinct()
            .filter { it !in manual }
        idsToDrop.forEach { id ->
            File(root, "$id.lrc").delete()
            File(root, "$id.ttml").delete()
            File(root, "$id.none").delete()
            // Drops the cached lines so a later linesFor falls back to files beside the audio or
            // embedded lyrics.
            synchronized(this) { cache.remove(id) }
            onlineTried.remove(id) // 放行重搜
        }
        // The count is of song ids, not files: one song with both .lrc and .ttml adds 1.
        return idsToDrop.size
    }

    // 清空：删除整个 lyrics 目录下的文件（手录/在线全清）与手写清单
    fun clearAllCache(context: Context) {
        val app = context.applicationContext
        // Only the files inside are deleted, not the directory; a failure here is ignored and the
        // in-memory state is still reset below.
        runCatching { app.filesDir.resolve("lyrics").listFiles()?.forEach { it.delete() } }
        synchronized(this) { cache.clear() }
        // Emptying onlineTried lets autoMatch search every song again in this process.
        onlineTried.clear()
        app.getSharedPreferences("melvo_settings", Context.MODE_PRIVATE)
            .edit().remove("lyricManual").apply()
    }

    // 联网自动匹配：命中在线歌词 → 落盘覆盖 → 清缓存，返回 true；本进程内已尝试过的歌不再重搜
    private val onlineTried: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Returns true only when new lyric files were written. Offline mode, a blank id or name, an
     * earlier attempt, a .none marker, a fetch failure, a confirmed miss and a write failure all
     * return false.
     */
    fun autoMatch(context: Context, song: Song, artist: String): Boolean {
        // add() returns false when the id is already present. This lets only one caller per song
        // run the lookup for the rest of the process.
        // Offline, every source answers null, which must not be taken for a confirmed miss.
        if (!MelvoStore.state.value.settings.onlineMode) return false
        if (song.id.isBlank() || song.name.isBlank() || !onlineTried.add(song.id)) return false
        val root = File(context.applicationContext.filesDir, "lyrics")
        val noneMarker = File(root, "${song.id}.none")
        if (noneMarker.isFile) return false // 已确认在线无此歌，不再搜
        // An exception from fetchLyric is caught and handled like its null result.
        val fetched = runCatching { fetchLyric(song, artist) }.getOrNull()
        if (fetched == null) {
            onlineTried.remove(song.id) // 让下次重试
            return false
        }
        // An empty lrc from fetchLyric means every source answered without a hit, and parse of ""
        // is empty.
        if (parse(fetched.lrc).isEmpty()) {
            // 在线确无此歌 → 落 .none 记录，此后自动匹配跳过
            runCatching { root.mkdirs(); noneMarker.writeText("1") }
            return false
        }
        val ok = runCatching {
            root.mkdirs()
            File(root, "${song.id}.lrc").writeText(fetched.lrc)
            // load prefers .ttml over .lrc, so a stale .ttml from an earlier match is deleted when
            // the new hit carries none.
            if (fetched.ttml != null) File(root, "${song.id}.ttml").writeText(fetched.ttml)
            else File(root, "${song.id}.ttml").delete()
            noneMarker.delete()
        }.isSuccess
        // On a write failure the id leaves onlineTried so a later call can try again.
        if (ok) invalidate(song.id)
        else onlineTried.remove(song.id)
        return ok
    }

    // LRCLIB（有艺人与时长时先精确 /api/get，其次 /api/search）→ 落空则 AMLL TTML 按 id 直查。
    // 命中返回 lrc（AMLL 另带原 TTML）；各源都正常应答但无结果时返回空 lrc；有源出错且未命中时返回 null
    private fun fetchLyric(song: Song, artist: String): Fetched? {
        // Noise brackets are stripped before every query, e.g. "Song (Official Video)" is searched
        // as "Song".
        val title = cleanTitle(song.name)
        // Blank artists and the placeholder "未知歌手" count as no artist, which skips the exact
        // /api/get lookup and all artist checks; otherwise only the first artist is kept, e.g. "A
        // feat. B" or "A & B" becomes "A".
        val a = if (artist.isBlank() || artist == "未知歌手") "" else cleanArtist(artist)
        var readTimedOut = false
        // The exact endpoint needs both an artist and a positive duration; a 404 there gives null
        // without counting as a failure.
        if (a.isNotEmpty() && song.durSec > 0) {
            val got = runCatching { lrclibGet(title, a, song.durSec) }
            // Any exception, including the IOException httpGet throws in offline mode, marks the
            // run as failed, so no confirmed miss is recorded later.
            readTimedOut = got.isFailure
            val lrc = got.getOrNull()
            Log.d("MelvoLrc", "get hit=${lrc != null}")
            if (lrc != null && parse(lrc).isNotEmpty()) return Fetched(lrc, null)
        }
        // With artist A and title T this searches "A - T" and then "T"; without an artist both
        // entries equal T and distinct leaves one query.
        val queries = listOf(if (a.isNotEmpty()) "$a - $title" else title, title).distinct()
        for (q in queries) {
            val found = runCatching { lrclibSearch(q, title, a, song.durSec) }
            if (found.isFailure) readTimedOut = true
            val lrc = found.getOrNull()
            Log.d("MelvoLrc", "search q=[$q] hit=${lrc != null}")
            // lrclibSearch already requires a parseable result, so any non-null hit is returned as
            // is.
            if (lrc != null) return Fetched(lrc, null)
        }
        val amll = runCatching { amllMatch(title, a, song.durSec) }
        if (amll.isFailure) readTimedOut = true
        val pair = amll.getOrNull()
        Log.d("MelvoLrc", "amll hit=${pair != null}")
        // AMLL hits also carry the source TTML, which autoMatch stores so load can read word
        // timings from it.
        if (pair != null && parse(pair.first).isNotEmpty()) return Fetched(pair.first, pair.second)
        // An empty lrc signals a clean miss; null signals that at least one source failed, so the
        // result is unknown.
        return if (!readTimedOut) Fetched("", null) else null
    }

    /**
     * lrc is "" for a confirmed miss; ttml is set only for AMLL hits.
     */
    private class Fetched(val lrc: String, val ttml: String?)

    // 歌词服务地址；系统属性 melvo.lrclib.url / melvo.amll.url 可改（本机替身服务用）
    private val lrclibBase get() = System.getProperty("melvo.lrclib.url", "https://lrclib.net")
    /**
     * Both bases are getters, so the system properties are read on every request and a change
     * applies to the next call.
     */
    private val amllBase get() = System.getProperty("melvo.amll.url", "https://api.amll.dev")

    /**
     * Form encoding: spaces become "+" and other reserved or non-ASCII characters become UTF-8
     * percent escapes.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // 极简联网 GET。响应 404 时返回 null；联网模式关闭、其余非 200 响应与连接/读取异常向上抛出
    private fun httpGet(url: URL): String? {
        /**
         * Because this throws rather than returning null, callers count offline mode as a failure,
         * not as an empty answer.
         */
        if (!MelvoStore.state.value.settings.onlineMode) throw IOException("offline") // 离线模式短路
        var c: HttpURLConnection? = null
        return try {
            c = url.openConnection() as HttpURLConnection
            // Connect timeout is 8 s and read timeout 10 s; a timeout surfaces as an exception in
            // the caller's runCatching.
            c.connectTimeout = 8_000
            c.readTimeout = 10_000
            c.setRequestProperty("User-Agent", "MELVO-Android/1.0.0")
            // A 404 returns null and counts as no result. Other non-200 answers (server errors, rate
            // limits) throw and count as a failure.
            if (c.responseCode == 404) null
            else if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
            else c.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } finally {
            // Disconnect runs on every path, including the throw for non-200 codes.
            c?.disconnect()
        }
    }

    // LRCLIB /api/get：按曲名、艺人与时长精确查询，取同步歌词
    private fun lrclibGet(title: String, artist: String, durSec: Int): String? {
        // A 404 means there is no exact match; the null return is a plain miss.
        val reply = httpGet(
            URL(
                "$lrclibBase/api/get?track_name=${enc(title)}&artist_name=${enc(artist)}" +
                    "&duration=$durSec",
            ),
        ) ?: return null
        // A missing syncedLyrics field reads as "", which is blank, so null is returned.
        return JSONObject(reply).optString("syncedLyrics").takeIf { it.isNotBlank() }
    }

    // LRCLIB /api/search：标题须相等或互含（短标题只认相等），有艺人时须互含，时长须在容差内；
    // 按 标题分×10 + 时长分 取最优
    private fun lrclibSearch(q: String, wantTitle: String, wantArtist: String, durSec: Int): String? {
        // A 404 on search is a miss; other HTTP errors throw up to fetchLyric.
        val reply = httpGet(
            URL("$lrclibBase/api/search?q=${enc(q)}"),
        ) ?: return null
        val candidates = JSONArray(reply)
        // Both sides go through norm, so case, punctuation and spacing do not block a match, e.g.
        // "Hello, World!" becomes "helloworld".
        val nt = norm(wantTitle)
        val na = norm(wantArtist)
        var best: String? = null
        var bestScore = -1
        for (i in 0 until candidates.length()) {
            val c = candidates.optJSONObject(i) ?: continue
            val lrc = c.optString("syncedLyrics")
            if (lrc.isBlank()) continue
            val t = norm(c.optString("trackName"))
            // An exact normalized title scores 3 and containment either way scores 2; wanted
            // titles under three normalized characters must match exactly.
            val titleClass = when {
                t == nt -> 3
                nt.length >= 3 && (t.contains(nt) || nt.contains(t)) -> 2
                else -> continue
            }
            if (na.isNotEmpty()) {
                val ar = norm(c.optString("artistName"))
                // When an artist is wanted, one normalized artist name must contain the other.
                if (!(ar.contains(na) || na.contains(ar))) continue
            }
            val d = c.optInt("duration", -1)
            // dd is -1 when either duration is unknown, which skips the tolerance filter and gives
            // no duration bonus.
            val dd = if (durSec > 0 && d >= 0) abs(d - durSec) else -1
            // Tolerance is 6% of the duration clamped to 7..15 s. For a 200 s song it is 12 s, so
            // a 214 s entry is dropped and a 209 s entry stays; a 60 s song gets 7 s.
            if (dd >= 0 && dd > durTolSec(durSec)) continue
            val durClass = when {
                dd < 0 -> 0
                dd < 4 -> 5
                dd < 9 -> 2
                else -> 0
            }
            // Title dominates because the duration bonus tops out at 5: an exact title 10 s off
            // scores 30, beating a contained title 1 s off at 25.
            val s = titleClass * 10 + durClass
            // The strict comparison keeps the earliest entry on a tie.
            if (s > bestScore) {
                bestScore = s
                best = lrc
            }
        }
        // The winner must still parse to at least one line; otherwise the search counts as a miss.
        return best?.takeIf { parse(it).isNotEmpty() }
    }

    // AMLL TTML 库：按曲名/艺人搜索，校验名称后用条目的 ncm/qq id 取 TTML；返回 (lrc, ttml)，无匹配为 null
    private fun amllMatch(title: String, artist: String, durSec: Int): Pair<String, String?>? {
        // Items are taken in the order returned, not by score; the first that passes the name
        // checks and converts to LRC wins.
        var url = "$amllBase/v1/lyrics/search?musicName=${enc(title)}"
        if (artist.isNotEmpty()) url += "&artistName=${enc(artist)}"
        url += "&pageSize=5"
        val reply = httpGet(
            URL(url),
        ) ?: return null
        // A reply without data.items is treated as no match.
        val items =
            JSONObject(reply).optJSONObject("data")
                ?.optJSONArray("items")
                ?: return null
        val wantT = norm(title)
        val wantA = norm(artist)
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val names = item.optJSONArray("musicNames") ?: continue
            var match = false
            for (k in 0 until names.length()) {
                val n = norm(names.optString(k))
                // Same title rule as lrclibSearch (exact, or containment when the wanted title has
                // at least three normalized characters), and any of the item's names may satisfy
                // it.
                if (n == wantT || (wantT.length >= 3 && (n.contains(wantT) || wantT.contains(n)))) {
                    match = true
                    break
                }
            }
            if (!match) continue
            if (wantA.isNotEmpty()) {
                // When an artist is wanted, an item without artistNames is skipped.
                val artistNames = item.optJSONArray("artistNames") ?: continue
                var artistMatch = false
                for (k in 0 until artistNames.length()) {
                    val n = norm(artistNames.optString(k))
                    if (n.contains(wantA) || wantA.contains(n)) {
                        artistMatch = true
                        break
                    }
                }
                if (!artistMatch) continue
            }
            val ncm = item.optJSONArray("ncmMusicIds")?.optString(0).orEmpty()
            val qq = item.optJSONArray("qqMusicIds")?.optString(0).orEmpty()
            // The ncm id is preferred; an item with neither id cannot be fetched and is skipped.
            val query = when {
                ncm.isNotBlank() -> "ncmMusicId=$ncm"
                qq.isNotBlank() -> "qqMusicId=$qq"
                else -> continue
            }
            // Each accepted item costs a second request. A 404 moves on to the next item; an
            // exception ends the whole match through fetchLyric's runCatching.
            val getReply = httpGet(URL("$amllBase/v1/lyrics/get?$query"))
            val ttml = getReply?.let { JSONObject(it).optJSONObject("data")?.optString("lyrics") }
            if (!ttml.isNullOrBlank()) {
                val lrc = ttmlToLrc(ttml)
                // The TTML is returned alongside the LRC so the caller can store it for word
                // timings.
                if (lrc.isNotEmpty() && parse(lrc).isNotEmpty()) return lrc to ttml
            }
        }
        return null
    }

    // 把 TTML 的 <p begin="..."> 行文本取出来转成 LRC 行（正则取行，不引 XML 库）
    private fun ttmlToLrc(ttml: String): String {
        val sb = StringBuilder()
        // Each <p> with a begin attribute becomes one line, and all nested tags are stripped from
        // its body.
        Regex("""<p[^>]*begin="([0-9:.]+)"[^>]*>(.*?)</p>""", RegexOption.DOT_MATCHES_ALL)
            .findAll(ttml).forEach { m ->
                val ms = parseTtmlTime(m.groupValues[1]) ?: return@forEach
                val txt = m.groupValues[2].replace(Regex("<[^>]+>"), "").trim()
                if (txt.isEmpty()) return@forEach
                // Example: begin 62500 ms gives s = 62.5, mm = 1 and remainder 2.5, written as
                // [01:02.50] because of the %05.2f padding.
                val s = ms / 1000f
                val mm = (s / 60f).toInt()
                // Locale.US keeps a dot as the decimal mark; a comma would not match tagRegex when
                // the text is parsed back.
                sb.append(String.format(Locale.US, "[%02d:%05.2f]%s\n", mm, s - mm * 60, txt))
            }
        return sb.toString()
    }

    // TTML 时间 "m:SS.xxx" / "h:MM:SS.xxx" → ms
    private fun parseTtmlTime(s: String): Int? {
        // Example: "1:02.5" has two parts, so hours are 0, minutes 1 and seconds "02.5", giving
        // 60000 + 2000 + 500 = 62500.
        val p = s.split(":")
        // A bare seconds value such as "12.5" has one part and returns null, so that line or word
        // is skipped.
        val (h, mi, sec) = when (p.size) {
            3 -> Triple(p[0], p[1], p[2])
            2 -> Triple("0", p[0], p[1])
            else -> return null
        }
        val hh = h.toIntOrNull() ?: return null
        val mm = mi.toIntOrNull() ?: return null
        val ss = sec.split(".")
        val whole = ss[0].toIntOrNull() ?: return null
        // One fraction digit means tenths and two mean hundredths; three or more keep the first
        // three, so ".1234" gives 123 ms, and a non-numeric fraction gives 0.
        val milli = ss.getOrNull(1)?.let {
            when (it.length) {
                1 -> (it.toIntOrNull() ?: 0) * 100
                2 -> (it.toIntOrNull() ?: 0) * 10
                else -> it.take(3).toIntOrNull() ?: 0
            }
        } ?: 0
        return hh * 3_600_000 + mm * 60_000 + whole * 1_000 + milli
    }

    // 时长容差：clamp(时长×6%, 7s, 15s)；未知时长不限
    private fun durTolSec(durSec: Int): Int =
        if (durSec <= 0) Int.MAX_VALUE else minOf(15, maxOf(7, durSec * 6 / 100))

    // 归一：小写并去掉标点(P)、符号(S)、分隔符(Z)与空白
    private fun norm(s: String): String =
        s.lowercase().replace(Regex("[\\p{P}\\p{S}\\p{Z}\\s]"), "")

    /**
     * True when any character falls in one of the listed code-point ranges; mergeSameTime uses it
     * to pick which alternate text becomes the translation.
     */
    private fun hasCjk(s: String): Boolean = s.any { ch ->
        ch.code in 0x2E80..0x9FFF || ch.code in 0xAC00..0xD7AF ||
            ch.code in 0x3040..0x30FF || ch.code in 0x3130..0x318F ||
            ch.code in 0xF900..0xFAFF || ch.code in 0xFF00..0xFFEF
    }

    // ───── 手动搜索/备选歌词 ─────
    data class Candidate(
        val title: String,
        val artist: String,
        val durSec: Int,
        val source: String, // "LRCLIB" | "AMLL"
        val lrc: String?, // LRCLIB：完整 LRC
        val amllIdQuery: String?, // AMLL：id 查询串（apply 时再取 TTML 转 LRC）
    )

    // 手动搜索：LRCLIB 宽搜 ∪ AMLL 文库检索，全部列出由人挑选。失败各源静默
    fun searchCandidates(query: String): List<Candidate> {
        /**
         * A blank query returns an empty list without any request.
         */
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        val out = mutableListOf<Candidate>()
        /**
         * Each source is wrapped separately, so a failing LRCLIB call still lets AMLL results
         * through; up to 12 LRCLIB results come first, then up to 6 from AMLL.
         */
        runCatching { lrclibCandidates(q) }.getOrNull()?.let(out::addAll)
        runCatching { amllCandidates(q) }.getOrNull()?.let(out::addAll)
        return out
    }

    // 选中候选 → 落为覆盖歌词(<id>.lrc/.ttml) + 人工标记（清空自动匹配时保留）+ 清缓存
    fun applyCandidate(context: Context, songId: String, cand: Candidate): Boolean {
        // LRCLIB candidates already carry their LRC; AMLL candidates carry only the id query, and
        // their TTML is fetched here.
        var lrc = cand.lrc
        var ttml: String? = null
        if (lrc == null) {
            val tt = runCatching {
                // A missing id query or a 404 makes the block return null, and the apply fails
                // without writing anything.
                val qs = cand.amllIdQuery ?: return@runCatching null
                val reply = httpGet(URL("$amllBase/v1/lyrics/get?$qs")) ?: return@runCatching null
                JSONObject(reply).optJSONObject("data")?.optString("lyrics")?.takeIf { it.isNotBlank() }
            }.getOrNull() ?: return false // 网络/解析失败 → 不落
            ttml = tt
            val l = ttmlToLrc(tt)
            // TTML with no usable <p> lines converts to "" and aborts the apply.
            if (l.isEmpty()) return false
            lrc = l
        }
        // Checked for both sources before anything on disk changes.
        if (parse(lrc).isEmpty()) return false
        val root = File(context.applicationContext.filesDir, "lyrics")
        val ok = runCatching {
            root.mkdirs()
            File(root, "$songId.lrc").writeText(lrc)
            // TTML is written only for AMLL picks; for LRCLIB picks an older .ttml is removed,
            // since load would otherwise prefer it.
            if (ttml != null) File(root, "$songId.ttml").writeText(ttml)
            else File(root, "$songId.ttml").delete()
            File(root, "$songId.none").delete()
        }.isSuccess
        if (ok) {
            invalidate(songId)
            onlineTried.add(songId) // 自动匹配不再重搜此歌
            markManual(context, songId)
        }
        return ok
    }

    private fun lrclibCandidates(q: String): List<Candidate> {
        // Unlike lrclibSearch, no title, artist or duration filter is applied; every entry with
        // parseable synced lyrics is kept, up to 12.
        val reply = httpGet(URL("$lrclibBase/api/search?q=${enc(q)}")) ?: return emptyList()
        val arr = JSONArray(reply)
        val out = mutableListOf<Candidate>()
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            val lrc = c.optString("syncedLyrics")
            if (lrc.isBlank() || parse(lrc).isEmpty()) continue
            out.add(
                Candidate(
                    c.optString("trackName"),
                    c.optString("artistName"),
                    c.optInt("duration", 0),
                    "LRCLIB",
                    lrc,
                    null,
                ),
            )
            if (out.size >= 12) break
        }
        return out
    }

    /**
     * AMLL entries are listed without fetching their lyrics, so they are not validated here;
     * applyCandidate does that once one is chosen.
     */
    private fun amllCandidates(q: String): List<Candidate> {
        val reply = httpGet(
            URL("$amllBase/v1/lyrics/search?q=${enc(q)}&pageSize=6"),
        ) ?: return emptyList()
        // A reply without data.items yields no AMLL candidates.
        val items = JSONObject(reply).optJSONObject("data")?.optJSONArray("items") ?: return emptyList()
        val out = mutableListOf<Candidate>()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val ncm = item.optJSONArray("ncmMusicIds")?.optString(0).orEmpty()
            val qq = item.optJSONArray("qqMusicIds")?.optString(0).orEmpty()
            val idQuery = when {
                ncm.isNotBlank() -> "ncmMusicId=$ncm"
                qq.isNotBlank() -> "qqMusicId=$qq"
                else -> continue
            }
            // Only the first title is shown, artist names are joined with "、", and durSec is 0
            // because no duration is read.
            out.add(
                Candidate(
                    title = item.optJSONArray("musicNames")?.optString(0).orEmpty(),
                    artist = item.optJSONArray("artistNames")?.let { a ->
                        (0 until a.length()).joinToString("、") { k -> a.optString(k) }
                    }.orEmpty(),
                    durSec = 0,
                    source = "AMLL",
                    lrc = null,
                    amllIdQuery = idQuery,
                ),
            )
            if (out.size >= 6) break
        }
        return out
    }

    // 反复剥尾部噪声括注（Official/Video/Lyric/MV/Audio/Explicit/Remaster/HQ 等），
    // 留干净原名去搜；剥到只剩括注就退回原文
    private val junkParen =
        Regex(
            """\s*[(\[（【][^)\]）】]*?(official|video|lyric|mv|audio|explicit|remaster|hq|动态|无损|高清)[^)\]）】]*[)\]）】]\s*$""",
            RegexOption.IGNORE_CASE,
        )

    /**
     * Example: "Song (Official Video) [HQ]" loses "[HQ]" on the first pass and "(Official Video)"
     * on the second; the loop stops when a pass changes nothing.
     */
    private fun cleanTitle(t: String): String {
        var r = t.trim()
        while (true) {
            val n = r.replace(junkParen, "").trim()
            if (n == r) break
            r = n
        }
        // If stripping leaves nothing, as with a title that is only "(Official Video)", the
        // trimmed original is kept.
        return r.ifEmpty { t.trim() }
    }

    // 首位艺人：按 feat/ft/vs/&/、/，/,/斜杠/x 等联名标记拆分，取第一个
    private fun cleanArtist(artist: String): String =
        artist.split(Regex("(?i)\\s*(feat\\.?|ft\\.?|vs\\.?|&|、|，|,|/|\\s+x\\s+)\\s*"))
            .firstOrNull()?.trim().orEmpty()

    /**
     * Converts fraction digits to milliseconds by their count: "5" gives 500, "50" gives 500,
     * "345" gives 345; an absent fraction is "" and gives 0.
     */
    private fun fracMs(frac: String): Long = when (frac.length) {
        1 -> (frac.toLongOrNull() ?: 0L) * 100L
        2 -> (frac.toLongOrNull() ?: 0L) * 10L
        3 -> frac.toLongOrNull() ?: 0L
        else -> 0L
    }

    // 时间标签 → 浮点秒
    private fun tagSec(m: MatchResult): Float? {
        // The regex caps minutes at three digits and seconds at two, and seconds above 59 are
        // accepted as is; e.g. [01:02.5] gives 62.5 and [00:75] gives 75.0.
        val min = m.groupValues[1].toLongOrNull() ?: return null
        val sec = m.groupValues[2].toLongOrNull() ?: return null
        return (min * 60L + sec) + fracMs(m.groupValues[3]) / 1000f
    }

    // 合并同一时间戳的多行：首个非空行为主；主行含 CJK 时第一条非 CJK 异文作翻译，其余第一条异文作罗马音
    private fun mergeSameTime(sorted: List<Pair<Float, LrcLine>>): MutableList<LrcLine> {
        // Expects input sorted by time, with equal times adjacent in file order; j advances past
        // every entry with exactly the same float time.
        val out = ArrayList<LrcLine>(sorted.size)
        var i = 0
        while (i < sorted.size) {
            val t = sorted[i].first
            var j = i + 1
            while (j < sorted.size && sorted[j].first == t) j++
            if (j - i == 1) {
                out.add(sorted[i].second)
                i = j
                continue
            }
            // When every line at this time is blank, the first one is kept so the timestamp still
            // shows as a gap line.
            val primaryIdx = (i until j).firstOrNull { sorted[it].second.text.isNotBlank() }
            if (primaryIdx == null) {
                out.add(sorted[i].second)
                i = j
                continue
            }
            val primary = sorted[primaryIdx].second
            var extraT: String? = null
            var extraR: String? = null
            for (k in i until j) {
                if (k == primaryIdx) continue
                val x = sorted[k].second.text
                // Blanks and duplicate texts are ignored, so a line repeated at the same time does
                // not become its own translation.
                if (x.isBlank() || x == primary.text || x == extraT || x == extraR) continue
                // Example: A, B and C share a time, hasCjk(A) is true and hasCjk(B) false, giving
                // A with trans B and translit C. If hasCjk(A) is false, B becomes translit and C
                // is dropped, as is any fourth text.
                if (extraT == null && !hasCjk(x) && hasCjk(primary.text)) extraT = x
                else if (extraR == null) extraR = x
            }
            // All other fields of the primary line, including its words, are kept.
            out.add(primary.copy(trans = extraT, translit = extraR))
            i = j
        }
        return out
    }

    // LRC 解析：多时间标签（[t1][t2]）为重复行、时间可为 .xx/.xxx/:xx；同时戳多文本 → 主行 + 翻译/罗马音
    fun parse(text: String): List<LrcLine> {
        val raw = ArrayList<Pair<Float, LrcLine>>()
        // CRLF and lone CR become LF before splitting, so every line-ending style parses alike.
        for (line in text.replace("\r\n", "\n").replace('\r', '\n').split('\n')) {
            // The set drops repeated tags on one line while keeping their order; each distinct
            // time adds its own copy of the line.
            val ts = LinkedHashSet<Float>()
            for (m in tagRegex.findAll(line)) tagSec(m)?.let { ts.add(it) }
            // The body is the line with every line tag removed, wherever it appears.
            val body = line.replace(tagRegex, "")
            val wordTags = wordTagRegex.findAll(body).toList()
            if (wordTags.isEmpty()) {
                // 行级 LRC
                val text = body.trim()
                // A line with no line tag adds nothing, so tags like [ar:Name] and untimed text
                // are skipped; the first argument is the time truncated to whole seconds.
                for (t in ts) raw.add(t to LrcLine(t.toInt(), text, tSec = t))
            } else {
                // 逐字（增强）LRC：每个 <mm:ss.xx> 之后到下一个标签的文本归该字；首字带上标签前的文本
                val seg = ArrayList<Pair<Float, String>>()
                // Each word piece runs from the end of its tag to the start of the next tag or the
                // end of the body; an unparseable tag drops its piece.
                wordTags.forEachIndexed { k, wm ->
                    val ws = tagSec(wm) ?: return@forEachIndexed
                    val t2 = wordTags.getOrNull(k + 1)?.range?.first ?: body.length
                    var piece = body.substring(wm.range.last + 1, t2)
                    // Example: "ab<00:01.00>c<00:02.00>d" gives pieces (1.0, "abc") and (2.0,
                    // "d").
                    if (k == 0) piece = body.substring(0, wm.range.first) + piece
                    seg.add(ws to piece)
                }
                val full = buildString { for ((_, p) in seg) append(p) }
                // lead counts leading whitespace in the joined text so word offsets can be shifted
                // to match the trimmed text.
                val lead = full.length - full.trimStart().length
                val text = full.trim()
                if (text.isEmpty()) {
                    // A line whose pieces are all blank still adds an empty timed line, but only
                    // for the line tags it had.
                    for (t in ts) raw.add(t to LrcLine(t.toInt(), "", tSec = t))
                    continue
                }
                var cursor = 0
                val words = buildList {
                    seg.forEachIndexed { k, (s, p) ->
                        val start = cursor
                        // cursor tracks each piece's offset in full, and empty pieces advance it
                        // by zero without adding a word.
                        cursor += p.length
                        if (p.isEmpty()) return@forEachIndexed
                        // A word ends at the next piece's time, or 3 s after its start for the
                        // last piece; a next time that is not later gives a 0.3 s word instead.
                        val e = seg.getOrNull(k + 1)?.first ?: (s + 3f)
                        add(LyricWord(s, if (e > s) e else s + 0.3f, start, p.length))
                    }
                }.dropWhile { it.charStart + it.chars <= lead }
                    .map {
                        // Words wholly inside the leading whitespace were dropped above; a word
                        // straddling it is clipped, e.g. start 0 with 4 chars and lead 2 becomes
                        // start 0 with 2 chars.
                        if (it.charStart >= lead) it.copy(charStart = it.charStart - lead)
                        else it.copy(charStart = 0, chars = (it.chars + it.charStart - lead).coerceAtLeast(1))
                    }
                    // Trailing whitespace is trimmed from text too: words wholly inside it are
                    // dropped and the last word ends at the end of text.
                    .filter { it.charStart < text.length }.map { it.copy(chars = minOf(it.chars, text.length - it.charStart)) }
                    .takeIf { it.isNotEmpty() }
                // Example: "<00:05.00>hi" with no line tag gets line time 5.0.
                if (ts.isEmpty()) ts.add(seg.first().first) // 有词戳无行戳 → 取首词戳兜底
                // Every copy of a multi-tagged line shares the same word list, whose times come
                // from the word tags, not the line tag.
                for (t in ts) raw.add(t to LrcLine(t.toInt(), text, words, tSec = t))
            }
        }
        // 时间升序稳定排序（同戳保文件序，依赖此序做共时分组）
        if (raw.size > 1) raw.sortBy { it.first }
        // Grouping by equal time happens after sorting, so translation lines may sit anywhere in
        // the file.
        val out = mergeSameTime(raw)
        // 每句末词的结束时间延至下一句开始（末句为末词起点 +3 秒）
        for (i in out.indices) {
            val last = out[i].words?.lastOrNull() ?: continue
            // The last word thus ends exactly when the next line starts; the final line's last
            // word ends 3 s after it begins.
            val end = out.getOrNull(i + 1)?.start ?: (last.t + 3f)
            // The word is only rewritten when that end lies after its start, so a next line
            // starting earlier leaves it unchanged.
            if (end > last.t && last.end != end) {
                out[i] = out[i].copy(words = out[i].words!!.dropLast(1) + last.copy(end = end))
            }
        }
        return out
    }

    // 编码识别：UTF-8 解出替换符时回退 GBK（GBK 也含替换符则仍用 UTF-8），去除 BOM
    fun decode(bytes: ByteArray): String {
        // Invalid UTF-8 shows up as U+FFFD; only then is GBK tried, and the GBK text is used only
        // if it decodes without that character.
        var s = String(bytes, Charsets.UTF_8)
        if (s.contains('\uFFFD')) {
            runCatching { String(bytes, charset("GBK")) }.getOrNull()
                ?.takeIf { !it.contains('\uFFFD') }?.let { s = it }
        }
        // A leading byte-order mark survives decoding as U+FEFF and is removed here.
        return s.removePrefix("\uFEFF")
    }

    // 取歌词：覆盖目录 .ttml > 覆盖 .lrc > 同目录同名 .lrc > 同目录按标题 .lrc > 内嵌
    private fun load(song: Song): List<LrcLine> {
        // 外置覆盖（filesDir/lyrics/<id>.{ttml|lrc}）：先 TTML 后 LRC，命中直返
        appContext?.let { ctx ->
            val dir = File(ctx.filesDir, "lyrics")
            val ttml = File(dir, "${song.id}.ttml")
            // A TTML override that fails to read or parses to nothing falls through to the
            // override .lrc.
            if (ttml.isFile) runCatching { parseTtml(decode(ttml.readBytes())) }.getOrNull()
                ?.takeIf { it.isNotEmpty() }?.let { return it }
            // return inside let leaves load entirely; a null from readLyricFile for a missing file
            // moves on to the next source.
            readLyricFile(File(dir, "${song.id}.lrc"))?.let { return it }
        }
        val audio = song.path
        // Songs without a path can only get lyrics from the override directory.
        if (audio.isBlank()) return emptyList()
        val f = File(audio)
        val dir = f.parentFile ?: return emptyList()
        val base = f.nameWithoutExtension
        if (base.isBlank()) return emptyList()
        // Both extension cases are tried; on case-insensitive storage they can name the same file.
        for (ext in listOf(".lrc", ".LRC")) {
            readLyricFile(File(dir, base + ext))?.let { return it }
        }
        // 文件名未命中再按标题找同目录 .lrc/.LRC
        val title = song.name.trim()
        // The title lookup is skipped when the title equals the file base name, which was already
        // tried.
        if (title.isNotBlank() && title != base) {
            for (ext in listOf(".lrc", ".LRC")) {
                readLyricFile(File(dir, title + ext))?.let { return it }
            }
        }
        // 最后读内嵌歌词，异常静默
        val embed = runCatching { EmbeddedLyrics.read(audio) }.getOrNull()
        if (embed != null) {
            val el = parse(embed)
            if (el.isNotEmpty()) return el
        }
        return emptyList()
    }

    // 读取并解析歌词文件；不存在、读取失败或为空时返回 null
    private fun readLyricFile(f: File): List<LrcLine>? {
        if (!f.isFile) return null
        val bytes = runCatching { f.readBytes() }.getOrNull() ?: return null
        if (bytes.isEmpty()) return null
        // A file that exists but parses to no lines returns an empty list, not null, and load
        // returns that list instead of trying later sources.
        return parse(decode(bytes))
    }

    // AMLL TTML：<p begin> 为行，内嵌 <span begin end> 为逐字；正则解析，不引 XML 库
    private val pTagRegex =
        Regex("""<p[^>]*begin="([0-9:.]+)"[^>]*>(.*?)</p>""", RegexOption.DOT_MATCHES_ALL)
    /**
     * Requires begin before end among the span's attributes; a span written the other way round is
     * not read as a word, though its text still counts in later gap offsets.
     */
    private val spanRegex =
        Regex("""<span[^>]*begin="([0-9:.]+)"[^>]*end="([0-9:.]+)"[^>]*>(.*?)</span>""", RegexOption.DOT_MATCHES_ALL)

    // 解析 TTML → 歌词行（含逐字时序）
    fun parseTtml(ttml: String): List<LrcLine> = buildList {
        // Lines come from the same <p begin> pattern as ttmlToLrc, but here <span begin end>
        // children also give word timings.
        pTagRegex.findAll(ttml).forEach { m ->
            val ps = parseTtmlTime(m.groupValues[1]) ?: return@forEach
            val inner = m.groupValues[2]
            // Stripping all tags gives the line text; lead is subtracted later so word offsets
            // line up with plain.
            val stripped = inner.replace(Regex("<[^>]+>"), "")
            val plain = stripped.trim()
            if (plain.isEmpty()) return@forEach
            val lead = stripped.length - stripped.trimStart().length // 前导空白字数，words 左移对齐 text
            val words = mutableListOf<LyricWord>()
            var pos = 0
            var acc = 0
            spanRegex.findAll(inner).forEach { s ->
                if (s.range.first < pos) return@forEach
                acc += stripTags(inner.substring(pos, s.range.first)).length // span 之间的文本字数
                // Times are milliseconds from parseTtmlTime and are divided by 1000 into seconds
                // for LyricWord.
                val st = parseTtmlTime(s.groupValues[1]); val en = parseTtmlTime(s.groupValues[2])
                if (st != null) {
                    // 缺有效 end 时按 300ms 计
                    val e = en ?: (st + 300)
                    val inWord = stripTags(s.groupValues[3])
                    if (inWord.isNotEmpty()) {
                        // Example: inner "  <span>Hi</span> <span>you</span>" has lead 2. "Hi"
                        // gets acc 2 and charStart 0; the gap " " raises acc to 5, so "you" gets
                        // charStart 3, its offset in "Hi you".
                        words.add(LyricWord(st / 1000f, e / 1000f, (acc - lead).coerceAtLeast(0), inWord.length))
                        acc += inWord.length
                    }
                }
                pos = s.range.last + 1
            }
            // 逐字数据有越界或时长非正时整行弃用逐字
            val wordsInBounds = words.isNotEmpty() && words.all {
                it.chars > 0 && it.charStart >= 0 && it.charStart + it.chars <= plain.length && it.end > it.t
            }
            val validWords = if (wordsInBounds) words else null
            // The first argument truncates to whole seconds while tSec keeps the fraction, e.g.
            // 62500 ms gives 62 and 62.5.
            add(LrcLine((ps / 1000), plain, validWords, tSec = ps / 1000f))
        }
        // Sorted by each line's t when more than one line was read; the sort is stable, so equal
        // times keep document order.
        if (size > 1) sortBy { it.t }
    }

    /**
     * Removes anything shaped like a tag, e.g. "<span>a</span>" becomes "a", so characters are
     * counted the way the line text is built.
     */
    private fun stripTags(s: String) = s.replace(Regex("<[^>]+>"), "")
}
