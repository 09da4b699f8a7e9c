package plan.jiyiho.cn.melvo.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the saved snapshot off the main thread and applies it, unless a scan of this session
 * completed or the library already holds songs.
 */
suspend fun loadSnapshot(context: Context, prefs: SharedPreferences) {
    val data = withContext(Dispatchers.IO) {
        // A failed read is treated as no snapshot and leaves state untouched.
        runCatching { MelvoStore.readSnapshot(context, prefs) }.getOrNull()
    } ?: return
    MelvoStore.update {
        // Checked inside update, after the slow read, so a finished scan is never overwritten by
        // stale saved data.
        if (MelvoStore.scanCompletedSession || it.songs.isNotEmpty()) it
        else it.copy(
            songs = data.songs,
            playlists = data.playlists,
            history = data.history,
            albums = data.albums,
            artists = data.artists,
            genres = data.genres,
            folders = data.folders,
            loaded = it.loaded || data.songs.isNotEmpty()
        )
    }
}
