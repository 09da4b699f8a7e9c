/*
 * Builds the app's music library from the system MediaStore audio index and reports on it.
 * primeMediaStore can run first: it walks storage and hands the audio files it finds to the media
 * scanner, so newer files reach the index. scan queries indexed audio and drops excluded or
 * out-of-root paths, noise rows and missing files. It merges duplicate rows, then derives albums,
 * artists, genres and folders. It publishes progress through a shared flow, checks a volatile
 * cancel flag, and stores the filtered count that diagnostics later reads, so diagnostics reflects
 * the last completed scan.
 */
package plan.jiyiho.cn.melvo.data

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

object MusicLibrary {

    /**
     * Result of scan; each song's albumId already points at the merged album that survived
     * name-and-artist grouping.
     */
    data class Scanned(
        val songs: List<Song>,
        val albums: List<Album>,
        val artists: List<Artist>,
        val genres: List<Genre>,
        val folders: List<Folder>,
    )

    /**
     * pct runs 0 to 100, found is the number of distinct songs kept so far, and path is the folder
     * of the row being read.
     */
    data class Progress(val pct: Int = 0, val found: Int = 0, val path: String = "")

    /**
     * scan resets this to the default at its start, updates it every 24th cursor row and sets it
     * to 100 with the final count at the end.
     */
    val progress = MutableStateFlow(Progress())

    /**
     * scan clears this flag when it begins, so a request made before a scan starts is lost; it is
     * only checked on every 24th row.
     */
    @Volatile private var cancelRequested = false
    fun requestCancel() { cancelRequested = true }

    /**
     * Formats DATE_ADDED, which MediaStore gives in seconds, as the song's added date.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

    /**
     * Matched against the lowercased text after the last dot, so "Song.FLAC" counts and a file
     * with no dot never does.
     */
    private val audioExt = setOf("mp3", "flac", "m4a", "aac", "ogg", "opus", "wav", "ape", "wma", "aiff", "dsf", "dff")
    /**
     * Used only by diagnostics, which turns each entry into a clause like "_data LIKE '%.ncm'".
     */
    private val encryptedExt = listOf("ncm", "kgm", "qmc", "qmcflac", "mgg", "mgq", "mflac", "tkm")

    /**
     * These placeholders replace blank tags, and the durKeep filter tests against them to tell
     * whether a track has a real artist and album.
     */
    private const val UNKNOWN_ARTIST = "未知歌手"
    private const val UNKNOWN_ALBUM = "未知专辑"
    private const val UNKNOWN_TITLE = "未知歌曲"

    /**
     * Thrown out of scan when a cancel request is seen; lastFiltered and the final progress are
     * then not written.
     */
    class ScanCancelled : Exception()

    /**
     * size drops files of 1 to 99,999 bytes, dur drops tracks up to 60 s, durKeep spares short
     * tracks with both a real artist and album, amr drops .amr paths.
     */
    data class Filters(
        val size: Boolean = false,
        val dur: Boolean = false,
        val durKeep: Boolean = false,
        val amr: Boolean = false,
    )

    data class Diag(val systemIndexed: Int, val filtered: Int, val encrypted: Int, val unindexed: Int)

    /**
     * Rows dropped by Filters in the last completed scan; exclusions, roots and dead files are not
     * counted, and it stays 0 until a scan finishes.
     */
    @Volatile var lastFiltered = 0
        private set

    suspend fun primeMediaStore(context: Context, roots: Set<String>) {
        withContext<Unit>(Dispatchers.IO) {
            // Collects audio files below dir, at most 4 levels deep and about 5000 entries.
            fun walk(out: ArrayList<String>, dir: File, depth: Int) {
                // Depth 0 is the root, so five levels are listed; the size cap is only checked on
                // entering a directory, so one folder can push the list past 5000.
                if (depth > 4 || out.size > 5000) return
                // listFiles returns null for unreadable folders, which are then skipped.
                val files = dir.listFiles() ?: return
                for (f in files) {
                    if (f.isDirectory) {
                        if (!f.name.startsWith(".") && f.name != "Android") walk(out, f, depth + 1)
                    } else if (f.name.substringAfterLast('.', "").lowercase(Locale.ROOT) in audioExt) {
                        out.add(f.absolutePath)
                    }
                }
            }

            val paths = ArrayList<String>()
            // With no roots chosen the whole external storage root is walked.
            val dirs = roots.ifEmpty { setOf(Environment.getExternalStorageDirectory().absolutePath) }
            for (root in dirs) {
                // A root that throws while being walked is skipped so the remaining roots are
                // still collected.
                runCatching {
                    File(root).takeIf { it.isDirectory }?.let { walk(paths, it, 0) }
                }
            }
            // An empty path array would bring no scanner callbacks, and the wait below would idle
            // until its timeout.
            if (paths.isEmpty()) return@withContext
            // On timeout this yields null and priming returns quietly.
            withTimeoutOrNull(20_000L) {
                suspendCancellableCoroutine<Unit> { cont ->
                    val remaining = AtomicInteger(paths.size)
                    MediaScannerConnection.scanFile(context.applicationContext, paths.toTypedArray(), null) { _, _ ->
                        if (remaining.decrementAndGet() <= 0 && cont.isActive) cont.resume(Unit)
                    }
                }
            }
        }
    }

    suspend fun scan(context: Context, excluded: Set<String> = emptySet(), roots: Set<String> = emptySet(), filters: Filters = Filters()): Scanned = withContext(Dispatchers.IO) {
        val resolver = context.applicationContext.contentResolver
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.GENRE,
        )
        // Rows of 5000 ms or less never appear; allMusicDirs and diagnostics use the same
        // condition.
        val selection =
            "(${MediaStore.Audio.Media.MIME_TYPE} LIKE 'audio/%' OR ${MediaStore.Audio.Media.IS_MUSIC} != 0) AND ${MediaStore.Audio.Media.DURATION} > 5000"

        // Per MediaStore album id: name, artist and year, taken from every passing row, including
        // rows that later lose deduplication.
        val albumYears = LinkedHashMap<Long, Triple<String, String, Int>>()
        val genreToIds = LinkedHashMap<String, MutableList<String>>()
        val folderToIds = LinkedHashMap<String, MutableList<String>>()
        val albumCounts = mutableMapOf<Long, Int>()
        var droppedCount = 0

        cancelRequested = false
        progress.value = Progress()
        // Keyed by title|albumId|duration; a replaced row keeps its original slot, so order stays
        // that of the first occurrence under the title sort.
        val seen = LinkedHashMap<String, Row>()

        resolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection, selection, null,
            "${MediaStore.Audio.Media.TITLE} ASC"
        )?.use { c ->
            val iId = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val iTitle = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val iArtist = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val iAlbum = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
            val iAlbumId = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
            val iDur = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val iSize = c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
            val iYear = c.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR)
            val iDate = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)
            val iData = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
            val iGenre = c.getColumnIndexOrThrow(MediaStore.Audio.Media.GENRE)
            val total = c.count
            while (c.moveToNext()) {
                if (c.position % 24 == 0) {
                    if (cancelRequested) throw ScanCancelled()
                    // Example: position 48 of 200 rows gives 48 * 100 / 200 = 24 percent.
                    val pct = if (total > 0) c.position * 100 / total else 100
                    progress.value = Progress(pct, seen.size, File(c.getString(iData) ?: "").parent.orEmpty())
                }
                val id = c.getLong(iId)
                val albumId = c.getLong(iAlbumId)
                val artist = c.getString(iArtist).orEmpty().ifBlank { UNKNOWN_ARTIST }
                val albumName = c.getString(iAlbum).orEmpty().ifBlank { UNKNOWN_ALBUM }
                val path = c.getString(iData).orEmpty().removeSuffix(" (deleted)")
                // Excluded folders and folders outside the chosen roots are skipped without counting them as filtered.
                if (excluded.any { path == it || path.startsWith("$it/") }) continue
                // A root matches itself or paths under "root/", so "/music2/a.mp3" is outside the
                // root "/music".
                if (roots.isNotEmpty() && roots.none { path == it || path.startsWith("$it/") }) continue
                val dur = c.getLong(iDur)
                val size = c.getLong(iSize)
                // Dropped .amr files count toward lastFiltered.
                if (filters.amr && path.lowercase(Locale.ROOT).endsWith(".amr")) { droppedCount++; continue }
                // The size test needs at least 1 byte, so rows with unknown size 0 pass; a 45 s
                // track with real artist and album is kept when durKeep is set, dropped otherwise.
                val noiseHit = (filters.size && size in 1L until 100_000L) ||
                    (filters.dur && dur <= 60_000L &&
                     !(filters.durKeep && artist != UNKNOWN_ARTIST && albumName != UNKNOWN_ALBUM))
                if (noiseHit) { droppedCount++; continue }
                // Dead rows are skipped without counting as filtered.
                if (!isAlive(resolver, id, path, seen.size)) continue
                // A blank title falls back to the file name without extension, then to the
                // placeholder.
                val title = c.getString(iTitle).orEmpty()
                    .ifBlank { File(path).nameWithoutExtension.ifBlank { UNKNOWN_TITLE } }
                // Rows with the same title, album and duration are treated as one song.
                val key = "$title|$albumId|$dur"
                val genreName = c.getString(iGenre)
                val dir = if (path.isBlank()) "" else File(path).parent.orEmpty()
                val added = c.getLong(iDate)
                // durSec truncates, e.g. 215,900 ms gives 215; DATE_ADDED seconds are multiplied
                // by 1000 before formatting.
                val song = Song(
                    id = "m$id", name = title, albumId = "a$albumId",
                    durSec = (dur / 1000L).toInt(), plays = 0, liked = false,
                    added = dateFormat.format(Date(added * 1000L)),
                    uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString(),
                    path = path,
                )
                val row = Row(song, albumId, id, genreName, dir)
                val prev = seen[key]
                if (prev == null || prefer(row, prev)) seen[key] = row
                val year = c.getInt(iYear)
                val prevA = albumYears[albumId]
                // The first row sets the entry; a later row replaces it only when the stored year
                // is 0 or less and this row's year is positive. Otherwise it just fills in a
                // placeholder artist.
                if (prevA != null && (prevA.third > 0 || year <= 0)) {
                    if (prevA.second == UNKNOWN_ARTIST && artist != UNKNOWN_ARTIST)
                        albumYears[albumId] = Triple(prevA.first, artist, prevA.third)
                } else {
                    albumYears[albumId] = Triple(albumName, artist, year)
                }
            }
        }
        // Written only when the scan runs to the end, which is what diagnostics later reports.
        lastFiltered = droppedCount
        progress.value = Progress(pct = 100, found = seen.size)

        val songs = seen.values.map { it.song }

        // Counts only deduplicated rows, so an album seen only on rows that lost deduplication
        // ends with 0 tracks.
        seen.values.forEach { r ->
            albumCounts[r.albumId] = (albumCounts[r.albumId] ?: 0) + 1
            if (!r.genre.isNullOrBlank()) genreToIds.getOrPut(r.genre) { mutableListOf() } += r.song.id
            if (r.dir.isNotEmpty()) folderToIds.getOrPut(r.dir) { mutableListOf() } += r.song.id
        }

        // Palette and style come from hashes of the id, so an album gets the same colours on every
        // scan.
        val rawAlbums = albumYears.map { (id, triple) ->
            val idx = paletteIndex("a$id")
            val (c1, c2) = BuiltIns.coverPalettes[idx]
            Album(
                id = "a$id", name = triple.first, artist = triple.second, year = triple.third,
                tracks = albumCounts[id] ?: 0,
                c1 = c1, c2 = c2, style = abs(id.hashCode()) % 4,
                artUri = "content://media/external/audio/albums/$id",
            )
        }.sortedBy { it.name }
        // Albums with the same name and artist are merged into the one with the most tracks.
        val albumIdMap = HashMap<String, String>()
        // Example: two albums named "X" by the same artist with 3 and 5 tracks become the 5-track
        // one with 8 tracks, and the other id is mapped to it.
        val albums = rawAlbums.groupBy { it.name to it.artist }.map { (_, grp) ->
            val pick = grp.maxByOrNull { it.tracks } ?: grp.first()
            grp.forEach { if (it.id != pick.id) albumIdMap[it.id] = pick.id }
            pick.copy(tracks = grp.sumOf { it.tracks })
        }.sortedBy { it.name }

        // Songs of merged-away albums are pointed at the surviving album id.
        val songsRemapped = if (albumIdMap.isEmpty()) songs
            else songs.map { s -> albumIdMap[s.albumId]?.let { s.copy(albumId = it) } ?: s }

        val albumById = albums.associateBy { it.id }
        // Songs join an artist through their album's artist, not their own artist tag; the cover
        // comes from the artist's first album by name.
        val artists = albums.groupBy { it.artist }.map { (name, artistAlbums) ->
            val firstAlbum = artistAlbums.firstOrNull()
            Artist(
                name,
                songsRemapped.filter { albumById[it.albumId]?.artist == name }.map { it.id },
                firstAlbum?.c1 ?: BuiltIns.coverPalettes[0].first,
                firstAlbum?.c2 ?: BuiltIns.coverPalettes[0].second,
                firstAlbum?.style ?: 0,
                firstAlbum?.artUri,
            )
        }.sortedBy { it.name }

        val genres = genreToIds.map { (name, ids) -> Genre(name, ids) }.sortedBy { it.name }
        // The folder label is the last path segment, or the whole path when that is blank, as for
        // "/".
        val folders = folderToIds.map { (path, ids) ->
            Folder(File(path).name.ifBlank { path }, path, ids)
        }.sortedBy { it.name }

        Scanned(songsRemapped, albums, artists, genres, folders)
    }

    /**
     * Counts indexed audio per parent folder with none of scan's exclusions, filters or
     * deduplication; a failed query yields the counts gathered so far, sorted by path.
     */
    suspend fun allMusicDirs(context: Context): List<Pair<String, Int>> = withContext(Dispatchers.IO) {
        val resolver = context.applicationContext.contentResolver
        val counts = LinkedHashMap<String, Int>()
        runCatching {
            resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Media.DATA),
                "(mime_type LIKE 'audio/%' OR is_music != 0) AND duration > 5000", null, null
            )?.use { c ->
                val iData = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                while (c.moveToNext()) {
                    val path = c.getString(iData).orEmpty().removeSuffix(" (deleted)")
                    if (path.isBlank()) continue
                    val parent = File(path).parent ?: continue
                    counts[parent] = (counts[parent] ?: 0) + 1
                }
            }
        }
        counts.entries.map { it.key to it.value }.sortedBy { it.first }
    }

    /**
     * Compares the index with what is on disk: rows the index holds, rows the last scan filtered,
     * encrypted-format files in the Files collection, and audio files on disk with no indexed row.
     */
    suspend fun diagnostics(context: Context): Diag = withContext(Dispatchers.IO) {
        // Collects audio files below dir, at most 4 levels deep and about 5000 entries.
        fun walk(out: ArrayList<String>, dir: File, depth: Int) {
            if (depth > 4 || out.size > 5000) return
            val files = dir.listFiles() ?: return
            for (f in files) {
                if (f.isDirectory) {
                    if (!f.name.startsWith(".") && f.name != "Android") walk(out, f, depth + 1)
                } else if (f.name.substringAfterLast('.', "").lowercase(Locale.ROOT) in audioExt) {
                    out.add(f.absolutePath)
                }
            }
        }

        val resolver = context.applicationContext.contentResolver
        val indexed = HashSet<String>()
        var systemIndexed = 0
        runCatching {
            resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Media.DATA),
                "(mime_type LIKE 'audio/%' OR is_music != 0) AND duration > 5000", null, null
            )?.use { c ->
                systemIndexed = c.count
                val iData = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                while (c.moveToNext()) {
                    val path = c.getString(iData).orEmpty().removeSuffix(" (deleted)")
                    if (path.isNotBlank()) indexed.add(path)
                }
            }
        }
        var encrypted = 0
        runCatching {
            val encSelection = encryptedExt.joinToString(" OR ") { "_data LIKE '%.$it'" }
            // Only the row count is used, so only _id is requested.
            resolver.query(MediaStore.Files.getContentUri("external"), arrayOf("_id"), encSelection, null, null)
                ?.use { c -> encrypted = c.count }
        }
        val onDisk = ArrayList<String>()
        runCatching {
            // Always walks the whole external storage root, not the roots chosen for scan.
            walk(onDisk, Environment.getExternalStorageDirectory(), 0)
        }
        val filtered = lastFiltered
        // Paths are compared as exact strings against the indexed DATA values.
        val unindexed = onDisk.count { it !in indexed }
        Diag(systemIndexed, filtered, encrypted, unindexed)
    }

    /**
     * A file present at the path counts as alive. Otherwise, while fewer than 4096 rows are kept,
     * the provider is asked to open the media id and the row counts only if the length is not 0;
     * any failure counts as dead.
     */
    private fun isAlive(cr: ContentResolver, mediaId: Long, path: String, seenSize: Int): Boolean {
        if (path.isNotBlank() && File(path).isFile) return true
        // Past 4096 kept rows the provider is no longer probed.
        if (seenSize >= 4096) return path.isBlank()
        val audioUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId)
        return runCatching {
            cr.openAssetFileDescriptor(audioUri, "r")?.use { it.length != 0L } ?: false
        }.getOrDefault(false)
    }

    // A row with a lyrics override wins; otherwise the older media id does.
    private fun prefer(cand: Row, cur: Row): Boolean {
        // Reads lyric overrides keyed by the "m"-prefixed song id.
        val candOverride = LrcLibrary.hasOverride(cand.song.id)
        if (candOverride != LrcLibrary.hasOverride(cur.song.id)) return candOverride
        return cand.mediaId < cur.mediaId
    }

    /**
     * Polynomial hash seeded with 7 over the characters; Int overflow wraps, then abs and modulo
     * pick a palette slot.
     */
    private fun paletteIndex(key: String): Int {
        var h = 7
        for (ch in key) h = h * 31 + ch.code
        return abs(h) % BuiltIns.coverPalettes.size
    }

    /**
     * Song plus the raw ids, genre and folder that scan needs after deduplication to build albums,
     * genres and folders.
     */
    private class Row(
        val song: Song, val albumId: Long, val mediaId: Long,
        val genre: String?, val dir: String,
    )
}
