package plan.jiyiho.cn.melvo.ui.screens

/** 歌单歌曲的 key:按下标取出元素，连同下标交给 key 函数。 */
private class PlaylistItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        // This throws if i is outside items, and the key function receives both the index and the
        // element.
        val item = items[i]
        return key(i, item)
    }
}
