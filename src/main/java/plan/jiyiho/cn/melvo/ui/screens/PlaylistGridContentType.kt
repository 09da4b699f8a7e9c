package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Playlist

/** Content-type factory for the playlist grid: every card has a null content type. */
class PlaylistGridContentType(
    private val items: List<Playlist>,
) : (Int) -> Any? {
    /**
     * The lookup still throws for an out-of-range i. The result is always null.
     */
    override fun invoke(i: Int): Any? = items[i].let { null }
}
