package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Song

class SongContentType(
    private val items: List<Song>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items have no content type; the index is still looked up
        items[index]
        // Null for every index puts all songs in one default content type.
        return null
    }
}
