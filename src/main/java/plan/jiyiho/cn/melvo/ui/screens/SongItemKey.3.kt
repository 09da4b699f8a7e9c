package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Song

class SongItemKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The key function gets both the position and its song; a bad index throws.
        return key(index, items[index])
    }
}
