/*
 * Holds one immutable snapshot of the library, status flags and settings; every field has a
 * default, so AppData() is the empty, unloaded state.
 */
package plan.jiyiho.cn.melvo.data

/**
 * The loaded, scanning, onboarded and refreshFailed flags all start false.
 */
data class AppData(
    val songs: List<Song> = emptyList(),
    val playlists: List<Playlist> = emptyList(),
    val history: List<String> = emptyList(),
    val albums: List<Album> = emptyList(),
    val artists: List<Artist> = emptyList(),
    val genres: List<Genre> = emptyList(),
    val folders: List<Folder> = emptyList(),
    val loaded: Boolean = false,
    val scanning: Boolean = false,
    val onboarded: Boolean = false,
    val settings: Settings = Settings(),
    val refreshFailed: Boolean = false,
)
