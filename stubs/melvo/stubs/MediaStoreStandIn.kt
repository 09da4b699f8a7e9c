// Stand-in for Android's media provider (authority "media"), which Robolectric does not have.
// It indexes the audio files under the folders it is given, reading their tags with jaudiotagger,
// keeps them in an SQLite table with MediaStore's column names, and answers the app's queries
// (MediaStore.Audio.Media, MediaStore.Files, album art) with the projection, selection and sort
// order the app passes, and opens the files behind content URIs. MediaMetadataRetriever is fed
// from the same tags, so it answers for the indexed files as the device's would.
package melvo.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.util.logging.Level
import java.util.logging.Logger
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

class MediaStoreStandIn : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? {
        val table = tableOf(uri)
        val id = idOf(uri)
        val where = listOfNotNull(selection?.let { "($it)" }, id?.let { "_id = $it" }).joinToString(" AND ").ifEmpty { null }
        return db.query(table, projection?.map { it }?.toTypedArray(), where, args?.map { it }?.toTypedArray(), null, null, sort)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = idOf(uri) ?: throw FileNotFoundException(uri.toString())
        val file = if (uri.pathSegments.contains("albums")) albumArt(id) else pathOf(id)?.let(::File)
        if (file == null || !file.isFile) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = idOf(uri)?.let { mimeOf(pathOf(it).orEmpty()) }
    /**
     * Insert gives null and stores nothing here, unlike the device's media provider, which adds a
     * row and returns its URI.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    /**
     * Delete removes nothing and reports 0 rows, and update below changes nothing, where the
     * device's provider deletes or updates the rows that match.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        private val audioExt = setOf("mp3", "flac", "m4a", "aac", "ogg", "opus", "wav", "ape", "wma", "aiff", "amr")
        private lateinit var db: SQLiteDatabase
        private val art = HashMap<Long, ByteArray>()
        private var context: Context? = null

        /** Registers the provider for authority "media" and indexes every file under [dirs]. */
        fun install(context: Context, vararg dirs: File) {
            Logger.getLogger("org.jaudiotagger").level = Level.OFF
            this.context = context
            art.clear()
            if (this::db.isInitialized) db.close()
            db = SQLiteDatabase.create(null)
            db.execSQL(
                "CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, album_id INTEGER, " +
                    "duration INTEGER, _size INTEGER, year INTEGER, date_added INTEGER, _data TEXT UNIQUE, genre TEXT, " +
                    "mime_type TEXT, is_music INTEGER, _display_name TEXT)"
            )
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT)")
            Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
            dirs.forEach { root -> root.walkTopDown().filter { it.isFile }.forEach { index(it) } }
        }

        /** Indexes one file (as the media scanner does) and returns its content URI, or null if it is not audio. */
        fun index(file: File): Uri? {
            if (!this::db.isInitialized) return null
            val path = file.absolutePath
            db.insertWithOnConflict("files", null, ContentValues().apply {
                put("_data", path); put("_display_name", file.name)
            }, SQLiteDatabase.CONFLICT_IGNORE)
            val ext = file.extension.lowercase()
            if (ext !in audioExt) return null
            db.rawQuery("SELECT _id FROM audio WHERE _data = ?", arrayOf(path)).use { c ->
                if (c.moveToFirst()) return ContentUris.withAppendedId(AUDIO, c.getLong(0))
            }
            val f = runCatching { AudioFileIO.read(file) }.getOrNull()
            val tag = f?.tag
            // a RIFF INFO value ends at its NUL terminator; the padding after it is not part of the value
            fun field(k: FieldKey) = runCatching { tag?.getFirst(k) }.getOrNull().orEmpty().substringBefore('\u0000')
            val title = field(FieldKey.TITLE).ifBlank { file.nameWithoutExtension }
            val artist = field(FieldKey.ARTIST)
            val album = field(FieldKey.ALBUM)
            val durMs = (f?.audioHeader?.preciseTrackLength ?: 0.0).times(1000).toLong()
            val albumId = albumIdOf(album.ifBlank { file.parentFile?.name.orEmpty() })
            val id = db.insert("audio", null, ContentValues().apply {
                put("title", title); put("artist", artist.ifBlank { "<unknown>" }); put("album", album)
                put("album_id", albumId); put("duration", durMs); put("_size", file.length())
                put("year", field(FieldKey.YEAR).take(4).toIntOrNull() ?: 0)
                put("date_added", file.lastModified() / 1000); put("_data", path)
                put("genre", field(FieldKey.GENRE).ifBlank { null }); put("mime_type", mimeOf(path))
                put("is_music", 1); put("_display_name", file.name)
            })
            tag?.firstArtwork?.binaryData?.let { art[albumId] = it }
            val uri = ContentUris.withAppendedId(AUDIO, id)
            val ctx = context ?: return uri
            ctx.contentResolver.notifyChange(uri, null)
            val meta = mapOf(
                MediaMetadataRetriever.METADATA_KEY_TITLE to title,
                MediaMetadataRetriever.METADATA_KEY_ARTIST to artist,
                MediaMetadataRetriever.METADATA_KEY_ALBUM to album,
                MediaMetadataRetriever.METADATA_KEY_DURATION to durMs.toString(),
            ).filterValues { it.isNotBlank() }
            for (source in listOf(DataSource.toDataSource(path), DataSource.toDataSource(ctx, uri), DataSource.toDataSource(ctx, Uri.fromFile(file)))) {
                meta.forEach { (k, v) -> ShadowMediaMetadataRetriever.addMetadata(source, k, v) }
            }
            return uri
        }

        private val AUDIO: Uri = Uri.parse("content://media/external/audio/media")

        private fun albumIdOf(name: String): Long {
            db.rawQuery("SELECT album_id FROM audio WHERE album = ? LIMIT 1", arrayOf(name)).use { c ->
                if (c.moveToFirst()) return c.getLong(0)
            }
            db.rawQuery("SELECT COALESCE(MAX(album_id), 0) + 1 FROM audio", null).use { c -> c.moveToFirst(); return c.getLong(0) }
        }

        private fun tableOf(uri: Uri) = if (uri.pathSegments.getOrNull(1) == "file") "files" else "audio"

        private fun idOf(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

        private fun pathOf(id: Long): String? =
            db.rawQuery("SELECT _data FROM audio WHERE _id = ?", arrayOf(id.toString())).use { c -> if (c.moveToFirst()) c.getString(0) else null }

        private fun albumArt(albumId: Long): File? {
            val bytes = art[albumId] ?: return null
            return File.createTempFile("album$albumId", ".img").apply { deleteOnExit(); writeBytes(bytes) }
        }

        private fun mimeOf(path: String) = when (path.substringAfterLast('.').lowercase()) {
            "mp3" -> "audio/mpeg"; "wav" -> "audio/x-wav"; "flac" -> "audio/flac"; "m4a", "aac" -> "audio/mp4"
            "ogg", "opus" -> "audio/ogg"; "amr" -> "audio/amr"; else -> "audio/*"
        }
    }
}
