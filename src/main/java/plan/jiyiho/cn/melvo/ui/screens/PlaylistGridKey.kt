package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Playlist

/** Key factory for the playlist grid: passes the index and its playlist to [key]. */
class PlaylistGridKey(
    private val key: (Int, Playlist) -> Any,
    private val items: List<Playlist>,
) : (Int) -> Any {
    /**
     * Throws if i is outside items.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
