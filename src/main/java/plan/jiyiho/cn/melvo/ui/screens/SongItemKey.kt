package plan.jiyiho.cn.melvo.ui.screens

/**
 * itemsIndexed 的 key：按索引取出条目，交给 key 函数。
 * The caller's key gets the index and the song; keys must be unique.
 */
class SongItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Throws IndexOutOfBoundsException when index is outside items. key receives both index
        // and item.
        return key(index, items[index])
    }
}
