/*
 * Collects the navigation route strings. Patterns with braces are filled by the builder functions
 * below, which URI-encode each argument so that it stays a single path segment.
 */
package plan.jiyiho.cn.melvo.ui

import android.net.Uri

internal object Route {
    const val HOME = "home"
    const val LIBRARY = "library"
    const val PLAYLISTS = "playlists"
    const val PROFILE = "profile"
    const val SOUND = "sound"
    const val SCAN = "scan"
    const val SCAN_CUSTOM = "scan-custom"
    const val SCAN_HELP = "scan-help"
    const val SEARCH = "search"
    /**
     * detail() fills both of these segments, in this same order.
     */
    const val DETAIL = "detail/{kind}/{key}"
    const val ABOUT = "about"
    const val SET_MUSIC = "set-music"
    const val SET_PLAY = "set-play"
    const val SET_APPEAR = "set-appear"
    const val STYLE = "player-style"                 // 播放器 · 样式选择
    const val PLAYER_DIY = "player-diy"              // 播放器 · DIY
    const val PLAYLIST_DETAIL = "playlist/{id}"

    fun playlistDetail(id: String): String =
        "playlist/${Uri.encode(id)}"

    /**
     * Encoding keeps slashes apart: a kind of "a/b" becomes detail/a%2Fb/…, so the route still has
     * exactly two segments after detail.
     */
    fun detail(kind: String, key: String): String =
        "detail/${Uri.encode(kind)}/${Uri.encode(key)}"

    /** 一级页。 */
    val TOP = setOf(HOME, LIBRARY, PLAYLISTS, PROFILE)
}
